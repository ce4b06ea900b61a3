// Part of the stand-in for the joujou shop server (see ShopServer.java), which can't be had here.
package com.zalrito.joujou.stubserver;

import com.zalrito.joujou.stubserver.ShopServer.Refused;
import com.zalrito.joujou.stubserver.Store.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.zalrito.joujou.stubserver.ShopServer.obj;

/** Catalogue (home, tags, categories, search, specials, goods, activity, articles), coupons and the cart. */
class ShopHandlers {
    private final ShopServer s;
    private final Store st;

    ShopHandlers(ShopServer s, Store st) { this.s = s; this.st = st; }

    void register() {
        s.route("GET", "index", r -> obj("banners", banners("HOME"), "tags", st.tags,
                "articles", r.page(st.articles),
                "flashGoods", goods(g -> g.isFlash), "bannerSpecials", specials("BANNER"),
                "fixedSpecials", specials("FIXED"), "footSpecials", specials("FOOT")));

        s.route("GET", "tag", r -> obj("tags", st.tags));
        s.route("GET", "tag/(\\d+)/goods", r -> {
            long id = r.id(1);
            if (st.tags.stream().noneMatch(t -> t.tagID == id)) throw new Refused("没有这个标签");
            return obj("goods", r.page(goods(g -> g.tagIDs.contains(id))));
        });
        s.route("GET", "goods/search", r -> {
            String k = r.query.getOrDefault("keyword", "").trim().toLowerCase();
            if (k.isEmpty()) throw new Refused("请输入搜索关键字");
            return obj("goods", r.page(goods(g -> g.label.toLowerCase().contains(k))));
        });
        s.route("GET", "goods/flash", r -> obj("goods", r.page(goods(g -> g.isFlash))));
        s.route("GET", "goods/hot", r -> obj("goods", r.page(goods(g -> g.hot))));
        s.route("GET", "goods/detail/(\\d+)", r -> obj("goods", goods(r.id(1))));

        s.route("GET", "category/top", r -> obj("categories", st.categories));
        s.route("GET", "category/tree/(\\d+)", r -> obj("categories", category(st.categories, r.id(1)).childrens));
        s.route("GET", "category/(\\d+)/goods", r -> {
            List<Long> ids = new ArrayList<>();
            collect(category(st.categories, r.id(1)), ids);
            return obj("goods", r.page(goods(g -> ids.contains(g.categoryID))));
        });

        s.route("GET", "special/(\\d+)", r -> {
            Special sp = special(r.id(1));
            return obj("special", sp, "specialGoods", r.page(sp.specialGoods));
        });
        s.route("GET", "special/(\\d+)/goods", r -> obj("goods", r.page(special(r.id(1)).goods)));

        s.route("GET", "activity", r -> obj("banners", banners("ACTIVITY"),
                "goods", goods(g -> Store.TYPE_ACTIVITY.equals(g.goodsType)), "articles", r.page(st.articles)));
        s.route("GET", "article", r -> obj("articles", r.page(st.articles)));

        // coupons
        s.route("GET", "coupon", r -> obj("coupons", st.coupons));
        s.route("GET", "coupon/get/(\\d+)", r -> {
            User u = r.user();
            long id = r.id(1);
            Coupon c = st.coupons.stream().filter(x -> x.couponID == id).findFirst().orElseThrow(() -> new Refused("没有这张优惠券"));
            for (Coupon uc : st.userCoupons) if (uc.userID == u.userID && uc.couponID == id) throw new Refused("您已领取过这张优惠券");
            Coupon uc = new Coupon();
            uc.couponID = c.couponID; uc.userCouponID = st.nextId(); uc.userID = u.userID; uc.label = c.label; uc.money = c.money;
            uc.onUseTime = c.onUseTime; uc.offUseTime = c.offUseTime; uc.zoomImg = c.zoomImg;
            st.userCoupons.add(uc);
            return null;
        });
        s.route("GET", "coupon/mine", r -> {
            User u = r.user();
            List<Coupon> list = new ArrayList<>();
            for (Coupon c : st.userCoupons) if (c.userID == u.userID && !c.used) list.add(c);
            return obj("userCoupons", list);
        });

        // cart
        s.route("GET", "cart", r -> obj("carts", carts(r.user())));
        s.route("POST", "cart", r -> {
            User u = r.user();
            Goods g = goods(r.lng("goodsID"));
            long specID = r.lng("specID");
            int count = (int) r.lng("count");
            if (count < 1) throw new Refused("数量有误");
            GoodsSpec spec = spec(g, specID);
            int remain = spec == null ? g.remainCount : spec.remainCount;
            Cart line = null;
            for (Cart c : st.carts) if (c.userID == u.userID && c.goodsID == g.goodsID && c.specID == specID) line = c;
            int want = count + (line == null ? 0 : line.count);
            if (want > remain) throw new Refused("库存不足");
            if (line == null) {
                line = new Cart();
                line.cartID = st.nextId(); line.userID = u.userID; line.goodsID = g.goodsID; line.specID = specID;
                st.carts.add(line);
            }
            line.count = want; line.selected = true;
            return null;
        });
        s.route("POST", "cart/add/(\\d+)", r -> {
            Cart c = cart(r);
            Goods g = goods(c.goodsID);
            GoodsSpec spec = spec(g, c.specID);
            if (c.count + 1 > (spec == null ? g.remainCount : spec.remainCount)) throw new Refused("库存不足");
            c.count++; c.selected = true;
            return null;
        });
        s.route("POST", "cart/sub/(\\d+)", r -> {
            Cart c = cart(r);
            if (c.count <= 1) throw new Refused("数量不能少于1件");
            c.count--; c.selected = true;
            return null;
        });
        s.route("POST", "cart/select/(\\d+)", r -> { cart(r).selected = true; return null; });
        s.route("POST", "cart/unselect/(\\d+)", r -> { cart(r).selected = false; return null; });
        s.route("POST", "cart/delete/(\\d+)", r -> { st.carts.remove(cart(r)); return null; });
        s.route("POST", "cart/selectall", r -> { for (Cart c : carts(r.user())) c.selected = true; return null; });
        s.route("POST", "cart/unselectall", r -> { for (Cart c : carts(r.user())) c.selected = false; return null; });
        s.route("POST", "cart/deleteall", r -> { st.carts.removeAll(carts(r.user())); return null; });
    }

    private List<Goods> goods(Predicate<Goods> p) {
        List<Goods> list = new ArrayList<>();
        for (Goods g : st.goods.values()) if (p.test(g)) list.add(g);
        return list;
    }

    Goods goods(long id) {
        Goods g = st.goods.get(id);
        if (g == null) throw new Refused("商品不存在或已下架");
        return g;
    }

    /** The goods' spec with that id; a goods with specs needs one, a goods without takes 0. */
    static GoodsSpec spec(Goods g, long specID) {
        if (!g.hasSpec) {
            if (specID != 0) throw new Refused("该商品没有这个规格");
            return null;
        }
        for (GoodsSpec sp : g.goodsSpecs) if (sp.specID == specID) return sp;
        throw new Refused("请选择商品规格");
    }

    private List<Banner> banners(String place) {
        List<Banner> list = new ArrayList<>();
        for (Banner b : st.banners) if (b.place.equals(place)) list.add(b);
        return list;
    }

    private List<Special> specials(String place) {
        List<Special> list = new ArrayList<>();
        for (Special sp : st.specials) if (sp.place.equals(place)) list.add(sp);
        return list;
    }

    private Special special(long id) {
        for (Special sp : st.specials) if (sp.specialID == id) return sp;
        throw new Refused("没有这个专题");
    }

    private Category category(List<Category> list, long id) {
        for (Category c : list) {
            if (c.categoryID == id) return c;
            try { return category(c.childrens, id); } catch (Refused ignored) { }
        }
        throw new Refused("没有这个分类");
    }

    private void collect(Category c, List<Long> ids) {
        ids.add(c.categoryID);
        for (Category k : c.childrens) collect(k, ids);
    }

    /** The user's cart lines, each priced now: the spec's or goods' VIP price for a VIP user, else the shop price. */
    List<Cart> carts(User u) {
        List<Cart> list = new ArrayList<>();
        for (Cart c : st.carts) {
            if (c.userID != u.userID) continue;
            Goods g = st.goods.get(c.goodsID);
            GoodsSpec spec = g.hasSpec ? spec(g, c.specID) : null;
            c.goodsLabel = g.label; c.zoomImg = g.zoomImg;
            c.specLabel = spec == null ? "" : spec.label.replace("_", " ");
            c.payPrice = price(u, g, spec);
            list.add(c);
        }
        return list;
    }

    static float price(User u, Goods g, GoodsSpec spec) {
        if (spec != null) return u.isVip ? spec.vipPrice : spec.shopPrice;
        return u.isVip ? g.vipPrice : g.shopPrice;
    }

    private Cart cart(ShopServer.Req r) {
        User u = r.user();
        long id = r.id(1);
        for (Cart c : st.carts) if (c.cartID == id && c.userID == u.userID) return c;
        throw new Refused("购物车中没有这件商品");
    }
}

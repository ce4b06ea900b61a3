// Part of the stand-in for the joujou shop server (see ShopServer.java), which can't be had here.
package com.zalrito.joujou.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's whole state in plain Java objects, seeded from seed.json. The classes' non-transient
 * fields are the app's model field names (the JSON keys); transient fields are the server's own
 * bookkeeping, read from the seed but never sent. Image and page fields hold server paths
 * ("/img/..."), which ShopServer turns into absolute URLs for the requesting host.
 */
public class Store {
    // The server's enum strings, the same values as the app's Constant.KEY.
    public static final String TYPE_ACTIVITY = "ACTIVITY", TYPE_NORMAL = "NORMAL";
    public static final String STATE_NORMAL = "NORMAL", STATE_COMPLETED = "COMPLETED";
    public static final String PAY_WAIT_PAY = "WAIT_PAY", PAY_CANCEL = "CANCEL", PAY_REFUNDING = "REFUNDING", PAY_PAID = "COMPLETED";
    public static final String DELIVER_WAIT_SEND = "WAIT_SEND";
    public static final String UNSET_TIME = "0001-01-01T00:00:00Z";

    static final ZoneOffset ZONE = ZoneOffset.ofHours(8);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    static final SecureRandom RANDOM = new SecureRandom();

    public static String iso(Instant t) { return t.atOffset(ZONE).format(ISO); }
    public static Instant parseIso(String s) { return OffsetDateTime.parse(s, ISO).toInstant(); }
    public static String now() { return iso(Instant.now()); }
    public static LocalDate today() { return LocalDate.now(ZONE); }

    // ---- models ----
    public static class User {
        public long userID; public String openid = "", unionid = "", cardCode = "";
        public int familyMember; public boolean isVip, isParent; public int parentID = -1;
        public int score, growth, balance;
        public String mobileNumber = "", nickname = "", gender = "UNKNOWN", avatar = "", label = "", realName = "";
        public String birthday = UNSET_TIME, param1 = "";
        public boolean isAgent, isAgentPay;
        public transient long fatherID;
        public transient String inviteCode = "", agentPayTime = UNSET_TIME;
        public transient String bankName = "", branchName = "", bankCode = "", bankUser = "", alipay = "";
    }
    public static class GoodsImage { public String icon = ""; public int width, height;
        GoodsImage(String icon, int w, int h) { this.icon = icon; width = w; height = h; } }
    public static class Spec { public String label = ""; public List<String> items = new ArrayList<>(); public String checkItem = ""; }
    public static class GoodsSpec {
        public long specID, goodsID; public String label = "", labelGroup = ""; public int remainCount; public String sku = "";
        public float marketPrice, shopPrice, vipPrice;
    }
    public static class Goods {
        public long goodsID; public String label = "", zoomImg = "";
        public float shopPrice, vipPrice, marketPrice; public int remainCount;
        public boolean isFlash, isCrossBorder, hasSpec;
        public String goodsType = TYPE_NORMAL, onSaleTime = UNSET_TIME, offSaleTime = UNSET_TIME, onUseTime = "", offUseTime = "";
        public String throng = "", useAddress = "";
        public List<GoodsImage> bannerImages = new ArrayList<>(), infoImages = new ArrayList<>();
        public List<GoodsSpec> goodsSpecs = new ArrayList<>();
        public List<Spec> specs = new ArrayList<>();
        public transient long categoryID; public transient List<Long> tagIDs = new ArrayList<>();
        public transient boolean hot; public transient float specStep; public transient int flashHours, useDays;
    }
    public static class Tag { public long tagID; public String tagType = "", label = "", icon = "", position = ""; }
    public static class Category { public long categoryID; public String label = "", icon = ""; public List<Category> childrens = new ArrayList<>(); public boolean isPick; }
    public static class Banner { public String icon = "", bannerType = "", webPage = ""; public long targetID; public transient String place = "HOME"; }
    public static class Article { public String label = "", subLabel = "", coverImg = "", webPage = ""; }
    public static class SpecialGoods { public long goodsID; public String icon = ""; public int width, height; }
    public static class Special {
        public long specialID; public String specialType = "", label = "", zoomImg = "", coverImg = ""; public int width, height;
        public List<Goods> goods = new ArrayList<>(); public List<SpecialGoods> specialGoods = new ArrayList<>();
        public transient String place = ""; public transient List<Long> goodsIDs = new ArrayList<>();
    }
    public static class Coupon {
        public long couponID, userCouponID; public String label = ""; public float money;
        public String onUseTime = "", offUseTime = "", zoomImg = "";
        public transient long userID; public transient boolean used; public transient int days;
    }
    public static class Address {
        public long addressID; public boolean isDefault; public String contact = "", mobileNumber = "";
        public String province = "", provinceName = "", city = "", cityName = "", county = "", countyName = "", address = "";
        public transient long userID; public transient String label = "", zipCode = "";
    }
    public static class Cart {
        public long cartID, goodsID; public String goodsLabel = "", specLabel = "", zoomImg = ""; public float payPrice;
        public int count; public boolean selected;
        public transient long userID, specID;
    }
    public static class Delivery {
        public long shipID; public String freeShipType = ""; public int freeShipCount; public float shipPrice, freeShipPrice;
        public transient List<String> provinces = new ArrayList<>();
    }
    public static class OrderItem {
        public String goodsType = "", label = "", specLabel = "", zoomImg = ""; public float payPrice; public int count;
        public boolean isCrossBorder; public String useAddress = "", onUseTime = "", offUseTime = "";
        public transient long goodsID, specID;
    }
    public static class OrderProgress { public String label = "", createTime = "";
        OrderProgress(String label) { this.label = label; createTime = now(); } }
    public static class Order {
        public String orderID = ""; public long userID; public String orderType = TYPE_NORMAL, orderState = STATE_NORMAL;
        public String payState = PAY_WAIT_PAY, shipState = DELIVER_WAIT_SEND;
        public String province = "", provinceName = "", city = "", cityName = "", county = "", countyName = "", address = "";
        public String contact = "", mobileNumber = "", userRemark = "", adminRemark = "";
        public float totalFee; public long userCouponID; public float couponFee, shipFee, totalPay;
        public String feeRemark = "", payTime = UNSET_TIME, createTime = "", expiredTime = "";
        public List<OrderItem> items = new ArrayList<>();
        public List<Coupon> userCoupons = new ArrayList<>();
        public Address defaultAddress;
        public Delivery ship = new Delivery();
        public List<OrderProgress> progresses = new ArrayList<>();
        public transient String refundReason = "", realName = "", idCard = ""; public transient boolean isAgentOrder;
    }
    public static class AppVersion {
        public String appName = "", platform = ""; public int versionCode; public String versionLabel = "", changeLog = "", url = "";
        public boolean isForce; public String createTime = ""; public transient int daysAgo;
    }
    public static class AgentBank { public String bankName = ""; }
    public static class Sale { public long userID; public LocalDate day; public float amount; }
    static class Token { long userID; Instant expireAt; Token(long u, Instant e) { userID = u; expireAt = e; } }

    /** The seed file's shape. */
    static class Seed {
        List<Goods> goods; List<Tag> tags; List<Category> categories; List<Banner> banners; List<Article> articles;
        List<Special> specials; List<Coupon> coupons; List<Delivery> ships; List<AppVersion> versions; List<String> banks;
        List<User> users; List<float[]> sales; List<Long> agentGoods; Map<String, String> config;
    }

    // ---- state ----
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Goods> goods = new LinkedHashMap<>();
    public List<Tag> tags; public List<Category> categories; public List<Banner> banners; public List<Article> articles;
    public List<Special> specials; public List<Coupon> coupons; public List<Delivery> ships; public List<AppVersion> versions;
    public List<AgentBank> banks = new ArrayList<>(); public List<Long> agentGoods; public Map<String, String> config;
    public final List<Sale> sales = new ArrayList<>();
    public final List<Coupon> userCoupons = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    public final List<Cart> carts = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    public final Map<String, byte[]> objects = new HashMap<>();
    /** The security tokens that the STS route has issued; the object store takes uploads only under one. */
    public final java.util.Set<String> stsTokens = new java.util.HashSet<>();
    /** county code → {province code, province name, city code, city name, county name} */
    final Map<String, String[]> counties = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    long nextId() { return ids.incrementAndGet(); }

    static final Gson SEED_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();

    Store() {
        Seed s;
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            s = SEED_GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (Exception e) { throw new IllegalStateException("seed.json unreadable", e); }
        Instant now = Instant.now();
        for (Goods g : s.goods) { prepareGoods(g, now); goods.put(g.goodsID, g); }
        tags = s.tags; categories = s.categories; banners = s.banners; articles = s.articles; specials = s.specials;
        coupons = s.coupons; ships = s.ships; versions = s.versions; agentGoods = s.agentGoods; config = s.config;
        for (Tag t : tags) t.icon = "/img/tag" + t.tagID + ".png";
        iconCategories(categories);
        for (int i = 0; i < banners.size(); i++) banners.get(i).icon = "/img/banner" + (i + 1) + "_750x350.png";
        for (int i = 0; i < articles.size(); i++) {
            Article a = articles.get(i);
            a.coverImg = "/img/article" + (i + 1) + "_300x200.png";
            a.webPage = "/article/" + (i + 1);
        }
        for (Special sp : specials) {
            sp.zoomImg = "/img/special" + sp.specialID + "_750x300.png";
            sp.coverImg = "/img/special" + sp.specialID + "c_750x400.png"; sp.width = 750; sp.height = 400;
            for (long id : sp.goodsIDs) {
                sp.goods.add(goods.get(id));
                SpecialGoods sg = new SpecialGoods();
                sg.goodsID = id; sg.width = 750; sg.height = 300 + (int) (id % 3) * 100;
                sg.icon = "/img/sg" + sp.specialID + "_" + id + "_" + sg.width + "x" + sg.height + ".png";
                sp.specialGoods.add(sg);
            }
        }
        for (Coupon c : coupons) {
            c.onUseTime = iso(now); c.offUseTime = iso(now.plusSeconds(86400L * c.days));
            c.zoomImg = "/img/coupon" + c.couponID + "_300x120.png";
        }
        for (AppVersion v : versions) v.createTime = iso(now.minusSeconds(86400L * v.daysAgo));
        for (String b : s.banks) { AgentBank ab = new AgentBank(); ab.bankName = b; banks.add(ab); }
        for (User u : s.users) {
            if (u.avatar.isEmpty()) u.avatar = "/img/avatar" + u.userID + ".png";
            if (u.isAgentPay) u.agentPayTime = iso(now.minusSeconds(86400L * 120));
            users.put(u.userID, u);
        }
        for (float[] r : s.sales) {
            Sale sale = new Sale(); sale.userID = (long) r[0]; sale.day = today().minusDays((long) r[1]); sale.amount = r[2];
            sales.add(sale);
        }
        loadArea();
    }

    private void prepareGoods(Goods g, Instant now) {
        String n = "g" + g.goodsID;
        g.zoomImg = "/img/" + n + "_400x400.png";
        for (int i = 1; i <= 3; i++) g.bannerImages.add(new GoodsImage("/img/" + n + "b" + i + "_750x750.png", 750, 750));
        for (int i = 1; i <= 2; i++) g.infoImages.add(new GoodsImage("/img/" + n + "i" + i + "_750x1000.png", 750, 1000));
        if (g.isFlash) {
            g.onSaleTime = iso(now.minusSeconds(3600));
            g.offSaleTime = iso(now.plusSeconds(3600L * g.flashHours));
        }
        if (TYPE_ACTIVITY.equals(g.goodsType)) {
            g.onUseTime = iso(now.plusSeconds(86400));
            g.offUseTime = iso(now.plusSeconds(86400L * (1 + g.useDays)));
        }
        g.hasSpec = !g.specs.isEmpty();
        if (!g.hasSpec) return;
        // one GoodsSpec per combination of the spec items; its label joins the items with "_"
        List<List<String>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        List<String> groups = new ArrayList<>();
        for (Spec sp : g.specs) {
            groups.add(sp.label);
            List<List<String>> next = new ArrayList<>();
            for (List<String> c : combos) for (String item : sp.items) { List<String> l = new ArrayList<>(c); l.add(item); next.add(l); }
            combos = next;
        }
        int total = g.remainCount, each = Math.max(1, total / combos.size());
        g.remainCount = 0;
        for (int i = 0; i < combos.size(); i++) {
            GoodsSpec gs = new GoodsSpec();
            gs.specID = g.goodsID * 100 + i + 1; gs.goodsID = g.goodsID;
            gs.label = String.join("_", combos.get(i)); gs.labelGroup = String.join("_", groups);
            gs.remainCount = (i == combos.size() - 1) ? 0 : each; // the last combination is sold out
            gs.sku = "SKU" + gs.specID;
            gs.shopPrice = g.shopPrice + i * g.specStep; gs.vipPrice = g.vipPrice + i * g.specStep;
            gs.marketPrice = g.marketPrice + i * g.specStep;
            g.remainCount += gs.remainCount;
            g.goodsSpecs.add(gs);
        }
    }

    /** A flash sale that has ended starts again (its goods keep a sale window around now). */
    void rollFlashSales() {
        Instant now = Instant.now();
        for (Goods g : goods.values())
            if (g.isFlash && parseIso(g.offSaleTime).isBefore(now)) {
                g.onSaleTime = iso(now.minusSeconds(3600));
                g.offSaleTime = iso(now.plusSeconds(3600L * g.flashHours));
            }
    }

    private void iconCategories(List<Category> list) {
        for (Category c : list) { c.icon = "/img/cat" + c.categoryID + ".png"; iconCategories(c.childrens); }
    }

    /** Reads the app's area strings (res/values/area.xml, packed into the jar). */
    private void loadArea() {
        try (InputStream in = Store.class.getResourceAsStream("/area.xml")) {
            if (in == null) { System.out.println("area.xml missing: addresses cannot be checked"); return; }
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("string");
            Map<String, String> strings = new HashMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                strings.put(e.getAttribute("name"), e.getTextContent().replaceAll("\\\\(.)", "$1"));
            }
            List<Area> provinces = new Gson().fromJson(strings.get("area"), new TypeToken<List<Area>>() {}.getType());
            for (Area p : provinces) {
                String cities = strings.get("area_" + p.value);
                if (cities == null) continue;
                List<Area> list = new Gson().fromJson(cities, new TypeToken<List<Area>>() {}.getType());
                for (Area c : list)
                    for (Area k : c.children) counties.put(k.value, new String[]{p.value, p.text, c.value, c.text, k.text});
            }
        } catch (Exception e) { throw new IllegalStateException("area.xml unreadable", e); }
    }
    static class Area { String text = "", value = ""; List<Area> children = new ArrayList<>(); }

    // ---- lookups ----
    public User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobileNumber.equals(mobile)) return u;
        return null;
    }

    String issueToken(User u, Instant expireAt) {
        byte[] b = new byte[16]; RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), new Token(u.userID, expireAt));
        return sb.toString();
    }

    User userByToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.expireAt.isBefore(Instant.now())) return null;
        return users.get(t.userID);
    }

    public Order order(String orderID) {
        for (Order o : orders) if (o.orderID.equals(orderID)) return o;
        return null;
    }

    Delivery delivery(String province) {
        Delivery fallback = null;
        for (Delivery d : ships) {
            if (d.provinces.contains(province)) return d;
            if (d.provinces.contains("*")) fallback = d;
        }
        return fallback;
    }
}

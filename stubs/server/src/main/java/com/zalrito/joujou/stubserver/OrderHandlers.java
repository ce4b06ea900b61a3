// Part of the stand-in for the joujou shop server (see ShopServer.java), which can't be had here.
package com.zalrito.joujou.stubserver;

import com.zalrito.joujou.stubserver.ShopServer.Refused;
import com.zalrito.joujou.stubserver.Store.*;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static com.zalrito.joujou.stubserver.ShopServer.obj;

/**
 * Shipping rules, order previews and placing, the order list and detail, cancel, receipt, refund,
 * and the WeChat prepay stand-in. Payment never completes here (billing stand-in): an order is
 * paid only when its total is 0, or when a test sets its payState.
 */
class OrderHandlers {
    private final ShopServer s;
    private final Store st;
    private final ShopHandlers shop;

    OrderHandlers(ShopServer s, Store st) { this.s = s; this.st = st; this.shop = new ShopHandlers(s, st); }

    /** One goods line of an order being made. */
    private record Line(Goods goods, GoodsSpec spec, int count, Cart cart) {}

    void register() {
        s.route("GET", "delivery/(\\d+)", r -> {
            Delivery d = st.delivery(r.group(1));
            if (d == null) throw new Refused("该地区暂不配送");
            return obj("ship", d);
        });
        s.route("GET", "order/cart/info", r -> { User u = r.user(); return preview(u, cartLines(u)); });
        s.route("GET", "order/immediately/info", r -> {
            User u = r.user();
            return preview(u, immediateLine(r.query.getOrDefault("goodsID", "0"), r.query.getOrDefault("specID", "0"), r.query.getOrDefault("count", "0")));
        });
        s.route("POST", "order/cart", r -> {
            User u = r.user();
            Order o = place(u, cartLines(u), r, "", "");
            return obj("orderID", o.orderID);
        });
        s.route("POST", "order/immediately", r -> {
            User u = r.user();
            List<Line> lines = immediateLine(String.valueOf(r.lng("goodsID")), String.valueOf(r.lng("specID")), String.valueOf(r.lng("count")));
            Order o = place(u, lines, r, r.str("contact"), r.str("mobileNumber"));
            return obj("orderID", o.orderID);
        });
        s.route("GET", "order/list", r -> {
            User u = r.user();
            List<Order> mine = new ArrayList<>();
            for (Order o : st.orders) if (o.userID == u.userID) mine.add(o);
            return obj("orders", r.page(mine));
        });
        s.route("GET", "order/detail/(\\w+)", r -> obj("order", order(r)));
        s.route("POST", "order/payment/(\\w+)", r -> {
            Order o = order(r);
            if (!Store.PAY_WAIT_PAY.equals(o.payState)) throw new Refused("该订单无需支付");
            if (Store.parseIso(o.expiredTime).isBefore(Instant.now())) throw new Refused("订单已过期，请重新下单");
            return obj("payParam", prepay(o));
        });
        s.route("GET", "order/payment/(\\w+)/info", r -> {
            Order o = order(r);
            if (!"WEIXIN".equals(r.query.getOrDefault("payChannel", "WEIXIN"))) throw new Refused("不支持的支付方式");
            return obj("isPay", Store.PAY_PAID.equals(o.payState), "isAgentOrder", o.isAgentOrder);
        });
        s.route("POST", "order/cancel/(\\w+)", r -> {
            Order o = order(r);
            if (!Store.PAY_WAIT_PAY.equals(o.payState)) throw new Refused("该订单不能取消");
            o.payState = Store.PAY_CANCEL;
            for (OrderItem i : o.items) stock(i.goodsID, i.specID, i.count);
            for (Coupon c : st.userCoupons) if (c.userCouponID == o.userCouponID && o.userCouponID > 0) c.used = false;
            o.progresses.add(0, new OrderProgress("订单已取消"));
            return null;
        });
        s.route("GET", "order/complete/(\\w+)", r -> {
            Order o = order(r);
            if (!Store.PAY_PAID.equals(o.payState)) throw new Refused("订单尚未支付");
            if (Store.STATE_COMPLETED.equals(o.orderState)) throw new Refused("订单已完成");
            o.orderState = Store.STATE_COMPLETED;
            o.progresses.add(0, new OrderProgress("已确认收货，订单完成"));
            return null;
        });
        s.route("POST", "order/refund/(\\w+)", r -> {
            Order o = order(r);
            String reason = r.str("refund");
            if (reason.isEmpty()) throw new Refused("请填写退款原因");
            if (!Store.PAY_PAID.equals(o.payState)) throw new Refused("该订单不能退款");
            o.payState = Store.PAY_REFUNDING; o.refundReason = reason;
            o.progresses.add(0, new OrderProgress("已申请退款：" + reason));
            return null;
        });
    }

    private List<Line> cartLines(User u) {
        List<Line> lines = new ArrayList<>();
        for (Cart c : shop.carts(u))
            if (c.selected) {
                Goods g = shop.goods(c.goodsID);
                lines.add(new Line(g, ShopHandlers.spec(g, c.specID), c.count, c));
            }
        if (lines.isEmpty()) throw new Refused("请选择要结算的商品");
        return lines;
    }

    private List<Line> immediateLine(String goodsID, String specID, String count) {
        try {
            Goods g = shop.goods(Long.parseLong(goodsID));
            int n = Integer.parseInt(count);
            if (n < 1) throw new Refused("数量有误");
            return List.of(new Line(g, ShopHandlers.spec(g, Long.parseLong(specID)), n, null));
        } catch (NumberFormatException e) { throw new Refused("参数有误"); }
    }

    /** A new order's items, type and fee before the address, coupon and shipping. */
    private Order draft(User u, List<Line> lines) {
        Order o = new Order();
        o.userID = u.userID;
        long total = 0;
        for (Line l : lines) {
            OrderItem i = new OrderItem();
            i.goodsID = l.goods.goodsID; i.specID = l.spec == null ? 0 : l.spec.specID;
            i.goodsType = l.goods.goodsType; i.label = l.goods.label; i.specLabel = l.spec == null ? "" : l.spec.label.replace("_", " ");
            i.zoomImg = l.goods.zoomImg; i.payPrice = ShopHandlers.price(u, l.goods, l.spec); i.count = l.count;
            i.isCrossBorder = l.goods.isCrossBorder; i.useAddress = l.goods.useAddress;
            i.onUseTime = l.goods.onUseTime; i.offUseTime = l.goods.offUseTime;
            o.items.add(i);
            total += Math.round(i.payPrice * 100) * (long) i.count;
            if (Store.TYPE_ACTIVITY.equals(i.goodsType)) o.orderType = Store.TYPE_ACTIVITY;
            if (st.agentGoods.contains(i.goodsID)) o.isAgentOrder = true;
        }
        o.totalFee = total / 100f;
        Instant now = Instant.now();
        o.createTime = Store.iso(now); o.expiredTime = Store.iso(now.plusSeconds(30 * 60));
        return o;
    }

    private Order preview(User u, List<Line> lines) {
        Order o = draft(u, lines);
        for (Coupon c : st.userCoupons) if (c.userID == u.userID && usable(c)) o.userCoupons.add(c);
        for (Address a : st.addresses) if (a.userID == u.userID && a.isDefault) o.defaultAddress = a;
        if (o.defaultAddress != null) {
            Delivery d = st.delivery(o.defaultAddress.province);
            if (d != null) o.ship = d;
        }
        fees(o, o.ship, 0);
        return o;
    }

    private Order place(User u, List<Line> lines, ShopServer.Req r, String contact, String mobile) {
        Order o = draft(u, lines);
        for (Line l : lines)
            if (l.count > (l.spec == null ? l.goods.remainCount : l.spec.remainCount)) throw new Refused(l.goods.label + " 库存不足");
        if (o.items.stream().anyMatch(i -> i.isCrossBorder) && (r.str("realName").isEmpty() || r.str("idCard").isEmpty()))
            throw new Refused("跨境商品需要填写真实姓名和身份证号");
        long addressID = r.lng("addressID");
        Address a = null;
        for (Address x : st.addresses) if (x.addressID == addressID && x.userID == u.userID) a = x;
        boolean activity = Store.TYPE_ACTIVITY.equals(o.orderType);
        if (a == null && !activity) throw new Refused("请选择收货地址");
        if (a != null) {
            o.province = a.province; o.provinceName = a.provinceName; o.city = a.city; o.cityName = a.cityName;
            o.county = a.county; o.countyName = a.countyName; o.address = a.address;
            o.contact = a.contact; o.mobileNumber = a.mobileNumber;
        }
        if (!contact.isEmpty()) o.contact = contact;
        if (!mobile.isEmpty()) o.mobileNumber = mobile;
        if (o.contact.isEmpty() || o.mobileNumber.isEmpty()) throw new Refused("请填写联系人和手机号");
        Coupon coupon = null;
        long couponID = r.lng("couponID");
        if (couponID > 0) {
            for (Coupon c : st.userCoupons) if (c.userCouponID == couponID && c.userID == u.userID && usable(c)) coupon = c;
            if (coupon == null) throw new Refused("优惠券不可用");
        }
        Delivery d = activity || a == null ? null : st.delivery(a.province);
        if (d != null) o.ship = d;
        fees(o, o.ship, coupon == null ? 0 : Math.round(coupon.money * 100));
        if (coupon != null) { coupon.used = true; o.userCouponID = coupon.userCouponID; }
        o.userRemark = r.str("userRemark"); o.realName = r.str("realName"); o.idCard = r.str("idCard");
        o.orderID = LocalDateTime.now(Store.ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + st.nextId();
        o.progresses.add(new OrderProgress("订单已提交，等待支付"));
        if (o.totalPay == 0) {
            o.payState = Store.PAY_PAID; o.orderState = Store.STATE_COMPLETED; o.payTime = Store.now();
            o.progresses.add(0, new OrderProgress("订单金额为0，无需支付，订单已完成"));
        }
        for (Line l : lines) {
            stock(l.goods.goodsID, l.spec == null ? 0 : l.spec.specID, -l.count);
            if (l.cart != null) st.carts.remove(l.cart);
        }
        st.orders.add(0, o);
        return o;
    }

    /** Coupon, shipping (the app's rule in OrderConfirmAct) and the total, in cents. */
    private static void fees(Order o, Delivery d, long couponCents) {
        long fee = Math.round(o.totalFee * 100), coupon = Math.min(couponCents, fee), ship = 0;
        if (!Store.TYPE_ACTIVITY.equals(o.orderType) && d != null && d.shipID > 0) {
            int count = o.items.stream().mapToInt(i -> i.count).sum();
            switch (d.freeShipType) {
                case "COUNT" -> { if (count < d.freeShipCount) ship = Math.round(d.shipPrice * 100); }
                case "PRICE" -> { if (fee - coupon < Math.round(d.freeShipPrice * 100)) ship = Math.round(d.shipPrice * 100); }
                default -> ship = Math.round(d.shipPrice * 100);
            }
        }
        o.couponFee = coupon / 100f; o.shipFee = ship / 100f; o.totalPay = (fee - coupon + ship) / 100f;
        o.feeRemark = ship > 0 ? "运费 " + o.shipFee + " 元" : "";
    }

    private static boolean usable(Coupon c) {
        return !c.used && Store.parseIso(c.offUseTime).isAfter(Instant.now());
    }

    private void stock(long goodsID, long specID, int delta) {
        Goods g = st.goods.get(goodsID);
        if (g == null) return;
        g.remainCount += delta;
        for (GoodsSpec sp : g.goodsSpecs) if (sp.specID == specID) sp.remainCount += delta;
    }

    private Order order(ShopServer.Req r) {
        User u = r.user();
        Order o = st.order(r.group(1));
        if (o == null || o.userID != u.userID) throw new Refused("订单不存在");
        return o;
    }

    /** WeChat app-pay parameters for the order, signed the way WeChat signs them (MD5, key from the seed). */
    private Object prepay(Order o) throws Exception {
        byte[] b = new byte[16]; Store.RANDOM.nextBytes(b);
        StringBuilder nonce = new StringBuilder();
        for (byte x : b) nonce.append(String.format("%02x", x));
        String appID = st.config.get("wxAppID"), partnerID = st.config.get("wxPartnerID");
        // The prepay id is made up here from the local time and the nonce, and this server never
        // registers it with WeChat. In WeChat Pay, only its unified order API issues prepay ids.
        String prepayID = "wx" + LocalDateTime.now(Store.ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + nonce.substring(0, 16);
        String timeStamp = String.valueOf(Instant.now().getEpochSecond());
        String plain = "appid=" + appID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerID
                + "&prepayid=" + prepayID + "&timestamp=" + timeStamp + "&key=" + st.config.get("wxKey");
        StringBuilder sign = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"))) sign.append(String.format("%02X", x));
        System.out.println("prepay " + prepayID + " for order " + o.orderID + " (" + o.totalPay + " yuan)");
        return obj("appID", appID, "partnerID", partnerID, "prepayID", prepayID, "packageStr", "Sign=WXPay",
                "nonceStr", nonce.toString(), "timeStamp", timeStamp, "sign", sign.toString());
    }
}

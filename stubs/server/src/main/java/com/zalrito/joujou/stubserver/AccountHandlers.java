// Part of the stand-in for the joujou shop server (see ShopServer.java), which can't be had here.
package com.zalrito.joujou.stubserver;

import com.zalrito.joujou.stubserver.ShopServer.Refused;
import com.zalrito.joujou.stubserver.Store.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import static com.zalrito.joujou.stubserver.ShopServer.obj;

/** App version, accounts and login, profile, family, addresses and the agent (shop owner) screens. */
class AccountHandlers {
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
    private final ShopServer s;
    private final Store st;

    AccountHandlers(ShopServer s, Store st) { this.s = s; this.st = st; }

    void register() {
        s.route("GET", "app/version/android/(\\d+)", r -> {
            AppVersion newest = null;
            for (AppVersion v : st.versions) if (newest == null || v.versionCode > newest.versionCode) newest = v;
            return obj("version", newest);
        });
        // STS for the OSS client: short-lived upload credentials, in the form its OSSAuthCredentialsProvider reads
        s.route("GET", "oss/sts", r -> {
            // The security token, key id and key secret are random hex strings, and the token is
            // only added to stsTokens, unlike Alibaba Cloud STS, whose temporary credentials are
            // issued by that service and accepted by OSS itself.
            String token = Long.toHexString(Store.RANDOM.nextLong()) + Long.toHexString(Store.RANDOM.nextLong());
            st.stsTokens.add(token);
            return obj("StatusCode", 200, "AccessKeyId", "STS." + Long.toHexString(Store.RANDOM.nextLong()),
                    "AccessKeySecret", Long.toHexString(Store.RANDOM.nextLong()), "SecurityToken", token,
                    "Expiration", Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        });

        s.route("POST", "account/sms", r -> {
            String mobile = r.str("mobile");
            if (!MOBILE.matcher(mobile).matches()) throw new Refused("请输入有效的手机号");
            String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
            st.smsCodes.put(mobile, code);
            // No text message is sent. The code is only printed to standard output, so whoever
            // runs this server must read it there to log in.
            System.out.println("SMS to " + mobile + ": " + code);
            return null;
        });
        s.route("POST", "account/login", r -> {
            String mobile = r.str("mobile");
            checkCode(mobile, r.str("code"));
            User u = st.userByMobile(mobile);
            if (u == null) {
                u = new User();
                u.userID = st.nextId(); u.mobileNumber = mobile;
                u.nickname = "用户" + mobile.substring(7);
                u.inviteCode = Long.toString(u.userID * 7919 + 100000, 36).toUpperCase();
                st.users.put(u.userID, u);
            }
            Instant expireAt = Instant.now().plusSeconds(30L * 86400);
            String token = st.issueToken(u, expireAt);
            return obj("myProfile", u, "token", obj("token", token, "expireAt", Store.iso(expireAt)));
        });
        s.route("GET", "account/profile", r -> profile(r.user()));
        s.route("POST", "account/profile/nickname", r -> {
            User u = r.user();
            String nickname = r.str("nickname");
            if (nickname.isEmpty()) throw new Refused("昵称不能为空");
            u.nickname = nickname;
            return profile(u);
        });
        s.route("POST", "account/profile/gender", r -> {
            User u = r.user();
            String gender = r.str("gender");
            if (!gender.equals("MALE") && !gender.equals("FEMALE")) throw new Refused("性别有误");
            u.gender = gender;
            return profile(u);
        });
        s.route("POST", "account/profile/avatar", r -> {
            User u = r.user();
            u.avatar = objectPath(r.str("avatar"));
            return profile(u);
        });
        s.route("POST", "account/profile/birthday", r -> {
            User u = r.user();
            try {
                u.birthday = LocalDate.parse(r.str("birthday"), DateTimeFormatter.ofPattern("yyyy-M-d")).toString();
            } catch (RuntimeException e) { throw new Refused("生日格式有误"); }
            return profile(u);
        });
        s.route("POST", "account/baby", r -> {
            User u = r.user();
            String baby = r.str("baby");
            if (baby.isEmpty()) throw new Refused("请选择宝宝状态");
            u.param1 = baby;
            return null;
        });

        // family: the parent's userID is the family's id (every member's parentID)
        s.route("POST", "account/family", r -> {
            User u = r.user();
            if (u.parentID > 0) throw new Refused("您已是家庭会员");
            u.isParent = true; u.parentID = (int) u.userID;
            if (u.label.isEmpty()) u.label = "家长";
            refreshFamily(u.parentID);
            return null;
        });
        s.route("GET", "account/family", r -> {
            User u = r.user();
            return obj("members", u.parentID > 0 ? family(u.parentID) : new ArrayList<>());
        });
        s.route("POST", "account/family/add", r -> {
            User parent = familyParent(r.user());
            String label = r.str("label"), nickname = r.str("nickname");
            if (label.isEmpty()) throw new Refused("请选择成员身份");
            if (nickname.isEmpty()) throw new Refused("请输入成员昵称");
            User m = new User();
            m.userID = st.nextId(); m.parentID = parent.parentID; m.label = label; m.nickname = nickname;
            m.avatar = objectPath(r.str("avatar"));
            st.users.put(m.userID, m);
            refreshFamily(parent.parentID);
            return null;
        });
        s.route("POST", "account/family/delete", r -> {
            User parent = familyParent(r.user());
            User m = member(parent, r.lng("memberID"));
            if (m.isParent) throw new Refused("不能删除家长");
            st.users.remove(m.userID);
            refreshFamily(parent.parentID);
            return null;
        });
        s.route("POST", "account/family/bind", r -> {
            User parent = familyParent(r.user());
            if (!r.body.has("memberID")) throw new Refused("请选择要绑定的家庭成员");
            User m = member(parent, r.lng("memberID"));
            String mobile = r.str("mobile");
            checkCode(mobile, r.str("code"));
            User other = st.userByMobile(mobile);
            if (other != null && other != m) throw new Refused("该手机号已被其他账号使用");
            m.mobileNumber = mobile;
            return null;
        });

        // addresses
        s.route("GET", "address", r -> obj("addresses", addresses(r.user().userID)));
        s.route("POST", "address/add", r -> {
            User u = r.user();
            Address a = new Address();
            a.addressID = st.nextId(); a.userID = u.userID;
            fill(a, r, r.str("zipCode"));
            a.isDefault = addresses(u.userID).isEmpty();
            st.addresses.add(a);
            return null;
        });
        s.route("POST", "address/edit", r -> {
            Address a = address(r.user(), r.lng("addressID"));
            fill(a, r, r.str("zipCode"));
            return null;
        });
        s.route("POST", "address/default", r -> {
            User u = r.user();
            Address a = address(u, r.lng("addressID"));
            for (Address x : addresses(u.userID)) x.isDefault = x == a;
            return null;
        });
        s.route("POST", "address/delete", r -> {
            User u = r.user();
            Address a = address(u, r.lng("addressID"));
            st.addresses.remove(a);
            List<Address> rest = addresses(u.userID);
            if (a.isDefault && !rest.isEmpty()) rest.get(0).isDefault = true;
            return null;
        });

        // agent
        s.route("GET", "agent/info", r -> {
            r.user();
            List<Goods> goods = new ArrayList<>();
            for (long id : st.agentGoods) if (st.goods.containsKey(id)) goods.add(st.goods.get(id));
            return obj("agent", obj("goods", goods));
        });
        s.route("GET", "agent/center", r -> obj("agent", agentUser(r.user())));
        s.route("GET", "agent/bank", r -> { r.user(); return obj("banks", st.banks); });
        s.route("POST", "agent/bank", r -> {
            User u = r.user();
            if (r.str("bankUser").isEmpty()) throw new Refused("请填写收款人");
            if (r.str("alipay").isEmpty() && (r.str("bankName").isEmpty() || r.str("bankCode").isEmpty()))
                throw new Refused("请填写银行账户或支付宝账号");
            u.bankName = r.str("bankName"); u.branchName = r.str("branchName"); u.bankCode = r.str("bankCode");
            u.bankUser = r.str("bankUser"); u.alipay = r.str("alipay");
            return null;
        });
        s.route("GET", "agent/child/(son|grandson)", r -> {
            User u = r.user();
            List<AgentUserView> list = new ArrayList<>();
            for (User c : r.group(1).equals("son") ? sons(u.userID) : grandsons(u.userID)) list.add(agentUser(c));
            return obj("users", r.page(list));
        });
        s.route("GET", "agent/income", r -> {
            User u = r.user();
            Map<YearMonth, float[]> months = new TreeMap<>(Comparator.reverseOrder());
            for (Sale sale : teamSales(u.userID, true)) months.computeIfAbsent(YearMonth.from(sale.day), k -> new float[2])[0] += sale.amount;
            for (Sale sale : teamSales(u.userID, false)) months.computeIfAbsent(YearMonth.from(sale.day), k -> new float[2])[1] += sale.amount;
            List<Map<String, Object>> incomes = new ArrayList<>();
            YearMonth current = YearMonth.from(Store.today());
            for (Map.Entry<YearMonth, float[]> e : months.entrySet()) {
                YearMonth m = e.getKey();
                float sonIncome = cents(e.getValue()[0] * rate("sonRate")), grandsonIncome = cents(e.getValue()[1] * rate("grandsonRate"));
                boolean paid = m.isBefore(current);
                incomes.add(obj("monthID", (long) (m.getYear() * 100 + m.getMonthValue()), "isPay", paid, "userID", u.userID,
                        "month", m.atDay(1).toString(), "sonSale", cents(e.getValue()[0]), "sonIncome", sonIncome,
                        "grandsonSale", cents(e.getValue()[1]), "grandsonIncome", grandsonIncome, "adminID", 0L, "adminName", "",
                        "bankName", u.bankName, "branchName", u.branchName, "bankCode", u.bankCode, "bankUser", u.bankUser,
                        "alipay", u.alipay, "totalPay", cents(sonIncome + grandsonIncome),
                        "payTime", paid ? Store.iso(m.plusMonths(1).atDay(10).atStartOfDay(Store.ZONE).toInstant()) : Store.UNSET_TIME));
            }
            return obj("incomes", incomes);
        });
        s.route("GET", "agent/income/(sale|income)/(month|day)/(\\d{6}|\\d{8})/(son|grandson)", r -> {
            User u = r.user();
            String when = r.group(3);
            boolean byMonth = r.group(2).equals("month");
            if (when.length() != (byMonth ? 6 : 8)) throw new Refused("日期格式有误");
            boolean sonLevel = r.group(4).equals("son");
            List<Map<String, Object>> details = new ArrayList<>();
            List<Sale> list = teamSales(u.userID, sonLevel);
            list.sort((a, b) -> b.day.compareTo(a.day));
            for (Sale sale : list) {
                String key = sale.day.toString().replace("-", "");
                if (!(byMonth ? key.startsWith(when) : key.equals(when))) continue;
                User buyer = st.users.get(sale.userID);
                User father = st.users.get(buyer.fatherID);
                float amount = cents(sale.amount);
                boolean grandpa = father != null && father.fatherID > 0;
                details.add(obj("userID", buyer.userID, "nickname", buyer.nickname, "avatar", buyer.avatar,
                        "mobileNumber", buyer.mobileNumber, "month", YearMonth.from(sale.day).atDay(1).toString(),
                        "day", sale.day.toString(), "fatherID", buyer.fatherID, "fatherSale", amount,
                        "fatherIncome", cents(amount * rate("sonRate")),
                        "grandpaID", grandpa ? father.fatherID : 0L, "grandpaSale", grandpa ? amount : 0f,
                        "grandpaIncome", grandpa ? cents(amount * rate("grandsonRate")) : 0f));
            }
            return obj("details", r.page(details));
        });
    }

    // ---- accounts ----
    private void checkCode(String mobile, String code) {
        if (!MOBILE.matcher(mobile).matches()) throw new Refused("请输入有效的手机号");
        String sent = st.smsCodes.get(mobile);
        if (sent == null) throw new Refused("请先获取验证码");
        if (!sent.equals(code)) throw new Refused("验证码错误");
        st.smsCodes.remove(mobile);
    }

    private Map<String, Object> profile(User u) { return obj("myProfile", u); }

    /** An uploaded object's key as the path the object store serves it under. */
    private String objectPath(String key) {
        if (key.isEmpty()) return "";
        if (!st.objects.containsKey(key)) throw new Refused("头像未上传");
        return "/oss/" + key;
    }

    private List<User> family(long familyID) {
        List<User> list = new ArrayList<>();
        for (User u : st.users.values()) if (u.parentID == familyID) list.add(u);
        return list;
    }

    private void refreshFamily(long familyID) {
        List<User> members = family(familyID);
        for (User m : members) m.familyMember = members.size();
    }

    private User familyParent(User u) {
        if (u.parentID <= 0) throw new Refused("请先升级为家庭会员");
        if (!u.isParent) throw new Refused("只有家长可以管理家庭成员");
        return u;
    }

    private User member(User parent, long memberID) {
        User m = st.users.get(memberID);
        if (m == null || m.parentID != parent.parentID) throw new Refused("没有这个家庭成员");
        return m;
    }

    // ---- addresses ----
    private List<Address> addresses(long userID) {
        List<Address> list = new ArrayList<>();
        for (Address a : st.addresses) if (a.userID == userID) list.add(a);
        return list;
    }

    private Address address(User u, long id) {
        for (Address a : st.addresses) if (a.addressID == id && a.userID == u.userID) return a;
        throw new Refused("没有这个收货地址");
    }

    private void fill(Address a, ShopServer.Req r, String zip) {
        String contact = r.str("contact"), mobile = r.str("mobile"), detail = r.str("address");
        if (contact.isEmpty()) throw new Refused("请填写收货人");
        if (!MOBILE.matcher(mobile).matches()) throw new Refused("请输入有效的手机号");
        if (detail.isEmpty()) throw new Refused("请填写详细地址");
        String[] area = st.counties.get(r.str("countyCode"));
        if (area == null) throw new Refused("请选择所在地区");
        a.contact = contact; a.mobileNumber = mobile; a.address = detail; a.label = r.str("label"); a.zipCode = zip;
        a.province = area[0]; a.provinceName = area[1]; a.city = area[2]; a.cityName = area[3];
        a.county = r.str("countyCode"); a.countyName = area[4];
    }

    // ---- agent ----
    /** The AgentUser model's fields, computed for one user. */
    static class AgentUserView {
        long userID; String nickname = "", avatar = "", mobileNumber = ""; long fatherID, grandpaID; String inviteCode = "";
        int sonCount, grandsonCount; String bankName = "", branchName = "", bankCode = "", bankUser = "", alipay = "";
        boolean isPay; String payTime = "";
        float currentSonSale, currentGrandsonSale, sonSale, grandsonSale, currentSonIncome, currentGrandsonIncome, sonIncome, grandsonIncome;
        String bindURL = "", inviteURL = "", inviteTitle = "", inviteMsg = "";
    }

    private AgentUserView agentUser(User u) {
        AgentUserView a = new AgentUserView();
        User father = st.users.get(u.fatherID);
        a.userID = u.userID; a.nickname = u.nickname; a.avatar = u.avatar; a.mobileNumber = u.mobileNumber;
        a.fatherID = u.fatherID; a.grandpaID = father == null ? 0 : father.fatherID; a.inviteCode = u.inviteCode;
        a.sonCount = sons(u.userID).size(); a.grandsonCount = grandsons(u.userID).size();
        a.bankName = u.bankName; a.branchName = u.branchName; a.bankCode = u.bankCode; a.bankUser = u.bankUser; a.alipay = u.alipay;
        a.isPay = u.isAgentPay; a.payTime = u.agentPayTime;
        YearMonth now = YearMonth.from(Store.today());
        for (Sale sale : teamSales(u.userID, true)) {
            a.sonSale += sale.amount;
            if (YearMonth.from(sale.day).equals(now)) a.currentSonSale += sale.amount;
        }
        for (Sale sale : teamSales(u.userID, false)) {
            a.grandsonSale += sale.amount;
            if (YearMonth.from(sale.day).equals(now)) a.currentGrandsonSale += sale.amount;
        }
        a.sonSale = cents(a.sonSale); a.grandsonSale = cents(a.grandsonSale);
        a.currentSonSale = cents(a.currentSonSale); a.currentGrandsonSale = cents(a.currentGrandsonSale);
        a.sonIncome = cents(a.sonSale * rate("sonRate")); a.grandsonIncome = cents(a.grandsonSale * rate("grandsonRate"));
        a.currentSonIncome = cents(a.currentSonSale * rate("sonRate"));
        a.currentGrandsonIncome = cents(a.currentGrandsonSale * rate("grandsonRate"));
        a.bindURL = "/invite/" + u.inviteCode + "/bind";
        a.inviteURL = "/invite/" + u.inviteCode;
        a.inviteTitle = u.nickname + "邀请您加入99开店";
        a.inviteMsg = "输入邀请码 " + u.inviteCode + "，和" + u.nickname + "一起开店";
        return a;
    }

    private List<User> sons(long userID) {
        List<User> list = new ArrayList<>();
        if (userID <= 0) return list;
        for (User u : st.users.values()) if (u.fatherID == userID) list.add(u);
        return list;
    }

    private List<User> grandsons(long userID) {
        List<User> list = new ArrayList<>();
        for (User son : sons(userID)) list.addAll(sons(son.userID));
        return list;
    }

    /** The sales of the user's sons (sonLevel) or grandsons. */
    private List<Sale> teamSales(long userID, boolean sonLevel) {
        List<Long> team = new ArrayList<>();
        for (User u : sonLevel ? sons(userID) : grandsons(userID)) team.add(u.userID);
        List<Sale> list = new ArrayList<>();
        for (Sale sale : st.sales) if (team.contains(sale.userID)) list.add(sale);
        return list;
    }

    private float rate(String key) { return Float.parseFloat(st.config.get(key)); }

    static float cents(float v) { return Math.round(v * 100) / 100f; }
}

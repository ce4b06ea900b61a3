/*
 * Holds the app's fixed strings: server endpoints, paging defaults, server enum values, an intent
 * action, OSS settings and file names. Every URL is built from SERVER, which is read from a system
 * property when the object is first loaded, so the property must be set before any of these values
 * is first read. Entries containing %s and %d are String.format templates whose arguments fill the
 * placeholders in order.
 */
package com.zalrito.joujou

object Constant {

    /**
     * The shop server's address: the system property "joujou.server", by default the shop server's
     * replacement (stubs/server) on this machine.
     */
    val SERVER: String = System.getProperty("joujou.server") ?: "http://localhost:8765/"

    object API {
        /**
         * Every API URL is BASE plus a path, so SERVER must end in a slash; LOGIN then becomes the
         * server root followed by api/account/login.
         */
        private val BASE = SERVER + "api/"

        val LATEST_VERSION = BASE + "app/version/android/"

        val SEND_SMS = BASE + "account/sms"
        val LOGIN = BASE + "account/login"
        val MY_BABY = BASE + "account/baby"
        val MY_FAMILY = BASE + "account/family"
        val FAMILY_MEMBER_ADD = BASE + "account/family/add"
        val FAMILY_MEMBER_DELETE = BASE + "account/family/delete"
        val FAMILY_MEMBER_BIND = BASE + "account/family/bind"
        val MY_PROFILE = BASE + "account/profile"
        val EDIT_NICKNAME = BASE + "account/profile/nickname"
        val EDIT_GENDER = BASE + "account/profile/gender"
        val EDIT_AVATAR = BASE + "account/profile/avatar"
        val EDIT_BIRTHDAY = BASE + "account/profile/birthday"

        val ADDRESS = BASE + "address"
        val ADDRESS_ADD = BASE + "address/add"
        val ADDRESS_EDIT = BASE + "address/edit"
        val ADDRESS_DEFAULT = BASE + "address/default"
        val ADDRESS_DELETE = BASE + "address/delete"

        val AGENT_INFO = BASE + "agent/info"
        val AGENT_CENTER = BASE + "agent/center"
        val AGENT_BANK = BASE + "agent/bank"
        /**
         * Filled by String.format with one %s and then two %d values, in that order.
         */
        val AGENT_CHILD = BASE + "agent/child/%s?page=%d&size=%d"
        val AGENT_INCOME = BASE + "agent/income"
        /**
         * Takes three %s segments and then page and size, five arguments in this order.
         */
        val AGENT_INCOME_MONTH_DETAIL = BASE + "agent/income/%s/month/%s/%s?page=%d&size=%d"
        val AGENT_INCOME_DAILY_DETAIL = BASE + "agent/income/%s/day/%s/%s?page=%d&size=%d"

        val DELIVERY = BASE + "delivery/"
        val ORDER_CART = BASE + "order/cart"
        val ORDER_CART_INFO = BASE + "order/cart/info"
        val ORDER_IMMEDIATELY = BASE + "order/immediately"
        val ORDER_IMMEDIATELY_INFO = BASE + "order/immediately/info?goodsID=%d&specID=%d&count=%d"
        val ORDER_PROFILE = BASE + "order/detail/"
        val ORDER_PAYMENT = BASE + "order/payment/"
        /**
         * Takes two %s arguments: the path segment first, then the payChannel query value.
         */
        val ORDER_PAYMENT_INFO = BASE + "order/payment/%s/info?payChannel=%s"
        val ORDER_CANCEL = BASE + "order/cancel/"
        val ORDER_COMPLETE = BASE + "order/complete/"
        /**
         * Formatted with DATA.PAGE_FIRST and DATA.PAGE_SIZE, this gives order/list?page=0&size=10
         * after BASE.
         */
        val ORDER_LIST = BASE + "order/list?page=%d&size=%d"
        val ORDER_REFUND = BASE + "order/refund/"

        val INDEX = BASE + "index"
        val COUPON = BASE + "coupon"
        val COUPON_GET = BASE + "coupon/get/"
        val USER_COUPON = BASE + "coupon/mine"
        val GOODS_PROFILE = BASE + "goods/detail/"
        val TAG_LIST = BASE + "tag"
        val TAG_GOODS = BASE + "tag/%d/goods?page=%d&size=%d"
        val SEARCH_GOODS = BASE + "goods/search?keyword=%s&page=%d&size=%d"
        val FLASH_GOODS = BASE + "goods/flash?page=%d&size=%d"
        val HOT_GOODS = BASE + "goods/hot?page=%d&size=%d"
        val SPECIAL_GOODS_LIST = BASE + "special/%d/goods?page=%d&size=%d"
        val SPECIAL_GOODS = BASE + "special/%d?page=%d&size=%d"
        val CATEGORY_GOODS = BASE + "category/%d/goods?page=%d&size=%d"
        val CATEGORY_TOP = BASE + "category/top"
        val CATEGORY_TREE = BASE + "category/tree/"
        val ACTIVITY_INDEX = BASE + "activity"
        val ARTICLE = BASE + "article?page=%d&size=%d"

        val CART = BASE + "cart"
        val CART_ADD = BASE + "cart/add/"
        val CART_SUB = BASE + "cart/sub/"
        val CART_SELECT = BASE + "cart/select/"
        val CART_UNSELECT = BASE + "cart/unselect/"
        val CART_DELETE = BASE + "cart/delete/"
        val CART_SELECTALL = BASE + "cart/selectall"
        val CART_UNSELECT_ALL = BASE + "cart/unselectall"
        val CART_DELETE_ALL = BASE + "cart/deleteall"
    }

    /**
     * Paging values for the page and size placeholders above; as const vals they are inlined into
     * callers, so changing them needs those callers recompiled.
     */
    object DATA {
        const val PAGE_FIRST = 0
        const val PAGE_SIZE = 10
    }

    /**
     * The server's enum strings.
     */
    object KEY {
        /**
         * Some values repeat across groups: COMPLETED for STATE and PAY, NORMAL for STATE and
         * BANNER, and ACTIVITY for TYPE and BANNER. A string alone does not tell which group it
         * belongs to; only the field it was read from does.
         */
        const val TYPE_ACTIVITY = "ACTIVITY"

        const val STATE_NORMAL = "NORMAL"
        const val STATE_COMPLETED = "COMPLETED"
        const val STATE_DELETED = "DELETED"

        const val PAY_WAIT_PAY = "WAIT_PAY"
        const val PAY_CANCEL = "CANCEL"
        const val PAY_REFUNDING = "REFUNDING"
        const val PAY_COMPLETED = "COMPLETED"

        const val DELIVER_WAIT_SEND = "WAIT_SEND"
        const val DELIVER_IS_SEND = "IS_SEND"

        const val BANNER_WEBPAGE = "WEBPAGE"
        const val BANNER_NORMAL = "NORMAL"
        const val BANNER_ACTIVITY = "ACTIVITY"
        const val BANNER_CATEGORY = "CATEGORY"
        const val BANNER_SPECIAL = "SPECIAL"
    }

    object INTENT_ACTION {
        /**
         * Action string namespaced under the app's package.
         */
        const val LOGOUT = "com.zalrito.joujou.action.LOGOUT"
    }

    /**
     * The endpoint and STS URL are built from SERVER like the API paths, while the bucket name is
     * fixed.
     */
    object OSS_KEY {
        val OSS_ENDPOINT = SERVER + "oss"
        const val OSS_BUCKET = "joujou"
        val OSS_STS_SERVER = SERVER + "api/oss/sts"
    }

    /**
     * Fixed file names, each prefixed with the package name written with underscores.
     */
    object SPFILENAME {
        const val TOKEN = "com_zalrito_joujou_token"
        const val MY_PROFILE = "com_zalrito_joujou_my_profile"
        const val SEARCH_HISTORY = "com_zalrito_joujou_search_history"
        const val GUIDE = "com_zalrito_joujou_guide"
    }
}

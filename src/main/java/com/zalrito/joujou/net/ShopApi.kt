/*
 * Wraps the shop's server endpoints (home page, coupons, goods, tags, categories, articles and
 * cart) as Kotlin calls on one shared instance. Each call asks ApiClient's single instance for a
 * response, either a GET for reads or a POST for cart changes. It then hands that response to the
 * inherited fromJson or fromJsonList helpers, naming the response key to read, and returns the
 * model. Paged calls fill a URL template with their arguments and Constant.DATA.PAGE_SIZE. The
 * class keeps no state of its own, and cartAdd is the only method that also posts a CartEvent
 * after the server call.
 */
package com.zalrito.joujou.net

import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.Activity
import com.zalrito.joujou.models.Article
import com.zalrito.joujou.models.Cart
import com.zalrito.joujou.models.Category
import com.zalrito.joujou.models.Coupon
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.HomeData
import com.zalrito.joujou.models.Special
import com.zalrito.joujou.models.SpecialGoods
import com.zalrito.joujou.models.Tag
import com.zalrito.joujou.models.event.CartEvent
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiClient
import com.zalrito.joujou.net.api.ApiException
import org.greenrobot.eventbus.EventBus

/**
 * The private constructor leaves Holder as the only place that creates an instance.
 */
class ShopApi private constructor(): AbstractApi() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller, on any thread, reads the same
         * Holder.INSTANCE.
         */
        val instance: ShopApi by lazy { Holder.INSTANCE }
        /**
         * The property's getter already compiles to getInstance(), so this function needs a
         * different JVM name to avoid a signature clash. Java callers see it as instanceCall().
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }

    private object Holder {
        /**
         * Built the first time Holder is touched, which happens when instance is first read.
         */
        val INSTANCE = ShopApi()
    }

    /**
     * 首页数据加载
     */
    @Throws(ApiException::class)
    fun home(): HomeData {
        val response = ApiClient.instance.get(Constant.API.INDEX)
        return fromJson(response, "", HomeData::class.java)
    }

    /**
     * 优惠券列表
     */
    @Throws(ApiException::class)
    fun coupons(): List<Coupon> {
        val response = ApiClient.instance.get(Constant.API.COUPON)
        // The anonymous TypeToken subclass keeps the List<Coupon> argument available at run time,
        // which erasure would otherwise drop. The list helper needs it to build Coupon elements.
        val type = object : TypeToken<List<Coupon>>(){}.type
        return fromJsonList(response, "coupons", type)
    }

    /**
     * 优惠券领取
     * @param couponID 优惠券ID
     */
    @Throws(ApiException::class)
    fun couponGet(couponID: Long) {
        // The response is discarded, so the caller only learns whether the call returned or threw.
        // The ID is appended to the path prefix, for example ID 42 gives COUPON_GET + "42".
        ApiClient.instance.get(Constant.API.COUPON_GET + couponID)
    }

    /**
     * 用户优惠券列表
     */
    @Throws(ApiException::class)
    fun userCoupons(): List<Coupon> {
        val response = ApiClient.instance.get(Constant.API.USER_COUPON)
        val type = object : TypeToken<List<Coupon>>(){}.type
        // Reads the "userCoupons" key, while the public list above reads "coupons".
        return fromJsonList(response, "userCoupons", type)
    }

    /**
     * 商品详情
     * @param goodsID 商品ID
     */
    @Throws(ApiException::class)
    fun goodsDetail(goodsID: Long): Goods {
        // The goods ID is joined straight onto the path prefix with no separator added here.
        val response = ApiClient.instance.get(Constant.API.GOODS_PROFILE + goodsID)
        val goods = fromJson(response, "goods", Goods::class.java)
        // Gson sets a list field to null when its key holds null, so each null list is set to an
        // empty one and callers can iterate without null checks.
        if (goods.bannerImages == null) {
            goods.bannerImages = ArrayList()
        }
        if (goods.infoImages == null) {
            goods.infoImages = ArrayList()
        }
        if (goods.goodsSpecs == null) {
            goods.goodsSpecs = ArrayList()
        }
        return goods
    }

    /**
     * 标签列表
     */
    @Throws(ApiException::class)
    fun tags(): List<Tag> {
        val response = ApiClient.instance.get(Constant.API.TAG_LIST)
        val type = object : TypeToken<List<Tag>>(){}.type
        return fromJsonList(response, "tags", type)
    }

    /**
     * 标签下的商品列表
     * @param tagID 标签ID
     * @param page  页码
     */
    @Throws(ApiException::class)
    fun tagGoods(tagID: Long, page: Int): List<Goods> {
        // Placeholders are filled in this order: tag ID, page, page size. For tag 7 and page 2 the
        // values are 7, 2, PAGE_SIZE, so the template must list them the same way.
        val url = Constant.API.TAG_GOODS.format(tagID, page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 关键字搜索商品
     * @param keyword 关键字
     * @param page    页码
     */
    @Throws(ApiException::class)
    fun searchGoods(keyword: String, page: Int): List<Goods> {
        // Same order as the tag listing: keyword (percent-encoded), page, page size.
        val url = Constant.API.SEARCH_GOODS.format(Uri.encode(keyword), page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 限时特价
     * @param page 页码
     */
    @Throws(ApiException::class)
    fun flashGoods(page: Int): List<Goods> {
        // This template takes only two values, page and page size, with no ID in front.
        val url = Constant.API.FLASH_GOODS.format(page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 热门推荐
     * @param page 页码
     */
    @Throws(ApiException::class)
    fun hotGoods(page: Int): List<Goods> {
        // The hot listing uses the same two-value layout as the flash listing.
        val url = Constant.API.HOT_GOODS.format(page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 专题商品列表
     * @param specialID 专题ID
     * @param page     页码
     */
    @Throws(ApiException::class)
    fun specialGoodsList(specialID: Long, page: Int): List<Goods> {
        // Like specialGoods below, this fills three values but returns only the goods list, read
        // from the "goods" key.
        val url = Constant.API.SPECIAL_GOODS_LIST.format(specialID, page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 专题及其商品
     * @param specialID 专题ID
     * @param page     页码
     */
    @Throws(ApiException::class)
    fun specialGoods(specialID: Long, page: Int): Special {
        // One response is read twice, once for the special and once for its goods list.
        val url = Constant.API.SPECIAL_GOODS.format(specialID, page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val special = fromJson(response, "special", Special::class.java)
        val type = object : TypeToken<List<SpecialGoods>>(){}.type
        // The type argument is written out because the result is stored in a local without a
        // declared type, which leaves nothing to infer it from. The list methods infer it from
        // their return types.
        val specialGoods = fromJsonList<SpecialGoods>(response, "specialGoods", type)
        // Overwrites whatever fromJson put in specialGoods with the list read separately from the
        // response. The special must be parsed first so it can receive the list.
        special.specialGoods = specialGoods
        return special
    }

    /**
     * 分类下的商品列表
     * @param categoryID 分类ID
     * @param page      页码
     */
    @Throws(ApiException::class)
    fun categoryGoods(categoryID: Long, page: Int): List<Goods> {
        val url = Constant.API.CATEGORY_GOODS.format(categoryID, page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Goods>>(){}.type
        return fromJsonList(response, "goods", type)
    }

    /**
     * 顶级分类列表
     */
    @Throws(ApiException::class)
    fun categoryTop(): List<Category> {
        val response = ApiClient.instance.get(Constant.API.CATEGORY_TOP)
        val type = object : TypeToken<List<Category>>(){}.type
        return fromJsonList(response, "categories", type)
    }

    /**
     * 树形分类列表
     * @param categoryID 分类ID
     */
    @Throws(ApiException::class)
    fun categoryTree(categoryID: Long): List<Category> {
        // Passing a category ID returns the categories under it, read from the same "categories"
        // key that categoryTop uses.
        val response = ApiClient.instance.get(Constant.API.CATEGORY_TREE + categoryID)
        val type = object : TypeToken<List<Category>>(){}.type
        return fromJsonList(response, "categories", type)
    }

    /**
     * 活动首页数据
     */
    @Throws(ApiException::class)
    fun activityIndex(): Activity {
        val response = ApiClient.instance.get(Constant.API.ACTIVITY_INDEX)
        // Same single-object shape as home, parsed into Activity.
        return fromJson(response, "", Activity::class.java)
    }

    /**
     * 文章列表
     * @param page 页码
     */
    @Throws(ApiException::class)
    fun articles(page: Int): List<Article> {
        // Articles use the two-value page and page-size template.
        val url = Constant.API.ARTICLE.format(page, Constant.DATA.PAGE_SIZE)
        val response = ApiClient.instance.get(url)
        val type = object : TypeToken<List<Article>>(){}.type
        return fromJsonList(response, "articles", type)
    }

    /**
     * 购物车列表
     */
    @Throws(ApiException::class)
    fun carts(): List<Cart> {
        val response = ApiClient.instance.get(Constant.API.CART)
        val type = object : TypeToken<List<Cart>>(){}.type
        return fromJsonList(response, "carts", type)
    }

    /**
     * 加入购物车
     * @param goodsID 商品ID
     * @param specID 规格ID
     * @param count 数量
     */
    @Throws(ApiException::class)
    fun cartAdd(goodsID: Long, specID: Long, count: Int) {
        // Builds a JSON body with numeric fields, serialized compactly, for example
        // {"goodsID":5,"specID":3,"count":1}.
        val params = JsonObject().apply {
            add("goodsID", JsonPrimitive(goodsID))
            add("specID", JsonPrimitive(specID))
            add("count", JsonPrimitive(count))
        }
        ApiClient.instance.post(Constant.API.CART, params.toString())

        // Reached only if the POST returns without throwing, so a failed add sends no event. None
        // of the other cart methods post one.
        EventBus.getDefault().post(CartEvent())
    }

    /**
     * 添加购物车商品数量
     * @param cartID 购物车ID
     */
    @Throws(ApiException::class)
    fun cartAddCount(cartID: Long) {
        // Uses the POST overload that takes only a URL. Any change is carried by the path and the
        // cart ID, with no body.
        ApiClient.instance.post(Constant.API.CART_ADD + cartID)
    }

    /**
     * 减少购物车商品数量
     * @param cartID 购物车ID
     */
    @Throws(ApiException::class)
    fun cartSubCount(cartID: Long) {
        // Counterpart of cartAddCount. It sends the same bare POST to the CART_SUB prefix.
        ApiClient.instance.post(Constant.API.CART_SUB + cartID)
    }

    /**
     * 购物车中的商品选中
     * @param cartID 购物车ID
     */
    @Throws(ApiException::class)
    fun cartSelect(cartID: Long) {
        // Marks one cart line, found by the ID appended to the path.
        ApiClient.instance.post(Constant.API.CART_SELECT + cartID)
    }

    /**
     * 购物车中商品不选中
     * @param cartID 购物车ID
     */
    @Throws(ApiException::class)
    fun cartUnSelect(cartID: Long) {
        // Reverses cartSelect for one line.
        ApiClient.instance.post(Constant.API.CART_UNSELECT + cartID)
    }

    /**
     * 购物车中全选
     */
    @Throws(ApiException::class)
    fun cartSelectAll() {
        // Takes no ID, so it covers the whole cart in one request.
        ApiClient.instance.post(Constant.API.CART_SELECTALL)
    }

    /**
     * 购物车中全不选
     */
    @Throws(ApiException::class)
    fun cartUnSelectAll() {
        // Reverses cartSelectAll, again without any ID.
        ApiClient.instance.post(Constant.API.CART_UNSELECT_ALL)
    }

    /**
     * 删除购物车商品
     * @param cartID 购物车ID
     */
    @Throws(ApiException::class)
    fun cartDelete(cartID: Long) {
        // Removes one cart line by the ID appended to the path.
        ApiClient.instance.post(Constant.API.CART_DELETE + cartID)
    }

    /**
     * 批量删除购物车商品
     */
    @Throws(ApiException::class)
    fun cartDeleteAll() {
        // A single POST with no ID or body, unlike cartDelete.
        ApiClient.instance.post(Constant.API.CART_DELETE_ALL)
    }
}

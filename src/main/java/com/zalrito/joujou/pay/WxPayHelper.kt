/*
 * Starts a WeChat payment and shares web links to a chat or to the timeline through the WeChat
 * open SDK. Each public entry creates and registers a new IWXAPI in the shared wx field, which
 * doSend then uses, so start must assign it before calling doSend. When the device cannot pay,
 * start posts a PayResultEvent on the default EventBus instead of sending a request. Both share
 * methods attach the app launcher icon as a PNG thumbnail.
 */
package com.zalrito.joujou.pay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zalrito.joujou.R
import com.zalrito.joujou.models.WxPayment
import com.zalrito.joujou.models.event.PayResultEvent
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

import org.greenrobot.eventbus.EventBus

class WxPayHelper{
    companion object {
        /**
         * Every public call overwrites this field. Reading it before any call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var wx:IWXAPI
        fun start(context: Context,payment:WxPayment){
            wx = WXAPIFactory.createWXAPI(context,null)
            wx.registerApp(payment.appID)
            // The checks run in order, so a device without WeChat reports the not-installed code
            // and never reaches the version check.
            if (!wx.isWXAppInstalled){
                sendResult(WxPayAct.WX_PAY_NOT_INSTALL,"设备未安装微信！")
            }else if(wx.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT){
                //微信支付所需的最低API版本
                sendResult(WxPayAct.WX_PAY_LOW_VERSION,"微信版本过低！")
            }else{
                doSend(payment)
            }
        }

        private fun sendResult(ret:Int,msg:String){
            val event = PayResultEvent(ret,msg)
            EventBus.getDefault().post(event)
        }

        /**
         * Each field of the payment is copied unchanged into the SDK request, so the values must
         * already be prepared for sending.
         */
        private fun doSend(payment:WxPayment){
            val req = PayReq()
            req.appId = payment.appID
            req.partnerId = payment.partnerID
            req.prepayId = payment.prepayID
            req.packageValue = payment.packageStr
            req.nonceStr = payment.nonceStr
            req.timeStamp = payment.timeStamp
            req.sign = payment.sign
            wx.sendReq(req)
        }


        fun shareFriendURL(context: Context, url:String, title:String, description:String){
            wx = WXAPIFactory.createWXAPI(context,null)
            wx.registerApp("YOUR_WX_APP_ID")
            val webpageObj = WXWebpageObject()
            webpageObj.webpageUrl = url
            val msgObj = WXMediaMessage(webpageObj)
            msgObj.title = title
            msgObj.description = description
            msgObj.thumbData = WxPayHelper.logoByteArray(context)

            val req = SendMessageToWX.Req()
            // A millisecond timestamp keeps the transaction ids of successive share requests
            // apart.
            req.transaction = "webpage" + System.currentTimeMillis()//transaction字段用于唯一标示一个请求
            req.message = msgObj
            req.scene = SendMessageToWX.Req.WXSceneSession//发送给朋友

            wx.sendReq(req)

        }
        fun shareCircleURL(context: Context, url:String, title:String, description:String){
            wx = WXAPIFactory.createWXAPI(context,null)
            wx.registerApp("YOUR_WX_APP_ID")
            val webpageObj = WXWebpageObject()
            webpageObj.webpageUrl = url
            val msgObj = WXMediaMessage(webpageObj)
            msgObj.title = title
            msgObj.description = description
            msgObj.thumbData = WxPayHelper.logoByteArray(context)

            val req = SendMessageToWX.Req()
            req.transaction = "webpage" + System.currentTimeMillis()//transaction字段用于唯一标示一个请求
            req.message = msgObj
            // The scene is the only difference from shareFriendURL.
            req.scene = SendMessageToWX.Req.WXSceneTimeline//发送到朋友圈

            wx.sendReq(req)
        }

        private fun logoByteArray(context: Context) : ByteArray {
            //获取缩略图
            val bmp = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 is ignored. The bitmap is recycled only
            // after its bytes are in the stream.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            bmp.recycle()
            val byteArray = baos.toByteArray()
            try {
                // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out
                // by toByteArray.
                baos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return byteArray
        }
    }
}

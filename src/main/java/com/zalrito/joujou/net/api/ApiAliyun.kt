/*
 * Uploads a local file to object storage through one shared OSS client and returns the stored
 * object name. The client is built once in init on first access to instance, which needs
 * MyApp.instance already set. uploadAvatar checks the path, doUpload names and sends the file, and
 * both SDK exception types become an ApiException.
 */
package com.zalrito.joujou.net.api

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.zalrito.joujou.Constant
import com.zalrito.joujou.MyApp
import java.util.Locale
import java.util.UUID

class ApiAliyun {
    private val oss: OSS

    private object Holder {
        val INSTANCE = ApiAliyun()
    }

    companion object {
        /**
         * Through the holder object, the constructor and so the client setup run only when
         * instance is first read.
         */
        val instance: ApiAliyun by lazy {
            Holder.INSTANCE
        }
    }


    init {
        // Short-lived credentials from the shop server (STS): the app holds no storage key.
        val credentialProvider = OSSAuthCredentialsProvider(Constant.OSS_KEY.OSS_STS_SERVER)
        val conf: ClientConfiguration = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时，15秒
        conf.socketTimeout = 15 * 1000 // socket超时，15秒
        conf.maxConcurrentRequest = 5 // 最大并发请求数，5个
        conf.maxErrorRetry = 2;// 失败后最大重试次数，2次
        //开启Log
        OSSLog.enableLog()
        oss = OSSClient(MyApp.instance, Constant.OSS_KEY.OSS_ENDPOINT, credentialProvider, conf)
    }

    @Throws(ApiException::class)
    fun uploadAvatar(filePath: String): String {
        // An empty path stores nothing, so an empty result means no upload took place.
        if (filePath.isEmpty()) {
            return ""
        }
        return doUpload(Constant.OSS_KEY.OSS_BUCKET, filePath)
    }

    @Throws(ApiException::class)
    private fun doUpload(bucket: String, filePath: String): String {
        // Removing the hyphens leaves 32 hex characters, so each upload gets a fresh key.
        val uuId = UUID.randomUUID().toString().replace("-", "")
        val format: String = getFileFormat(filePath)
        val name = String.format(Locale.ENGLISH, "%1\$s.%2\$s", uuId, format)
        // Only the extension can change here, since UUID hex is already lowercase: photo.JPG
        // becomes <hex>.jpg.
        val targetName = name.toLowerCase(Locale.ENGLISH)
        val put = PutObjectRequest(bucket, targetName, filePath)
        try {
            oss.putObject(put)
            return targetName
        } catch (clientException: ClientException) {
            clientException.printStackTrace()
            throw ApiException(ApiException.ERROR, "网络异常，请稍后重试")
        } catch (serviceException: ServiceException) {
            val RequestId = serviceException.requestId //请求标识符
            val ErrorCode = serviceException.errorCode  //错误码
            val HostId = serviceException.hostId  //主机标识符
            val RawMessage = serviceException.rawMessage  //错误消息
            val errorMsg = String.format(Locale.ENGLISH, "上传错误！\nRequestId：%1\$s\nErrorCode：%2\$s\nHostId：%3\$s\nRawMessage：%4\$s\n如果您再次尝试后，依然存在问题，请将以上内容反馈给我我们！", RequestId, ErrorCode, HostId, RawMessage)
            throw ApiException(ApiException.ERROR, errorMsg)
        }
    }

    private fun getFileFormat(filePath: String): String {
        // 去掉结尾空串
        val fileParts = filePath.substringAfterLast('/').split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return fileParts[fileParts.size - 1]
    }

}

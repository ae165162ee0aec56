/*
 * Covers TaggedCallback, whose first integer argument picks the behaviour that the following
 * arguments feed. The tests reach it through many callback methods: certificate checks resolved
 * through a future, decrypt, onComplete, onFailure, onShake, onStarted, open, call, then and run
 * on a channel request. Each test builds its owner objects from fakes, invokes one method
 * directly, and checks the owner's recorded state or the shared calls list.
 */
package app.dispatch

import ads_mobile_sdk.l7_2
import ads_mobile_sdk.u13

import android.content.ContextWrapper
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.http.UrlResponseInfo
import android.os.Build
import android.os.CancellationSignal

import androidx.concurrent.futures.CallbackToFutureAdapter

import beginsignin.BeginSignInController

import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.internal.FetchedAppSettings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.debug.internal.DebugAppCheckProvider
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient

import credentialerrors.InterruptedFailure
import credentialerrors.NoCredentialFailure

import crypto.KeyHandle

import functions.PendingCall

import httpengine.CallbackForwarder
import httpengine.ChannelRequest
import httpengine.Engine
import httpengine.EngineHolder
import httpengine.RequestCallback
import httpengine.RequestListener
import httpengine.WrappedResponseInfo

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.streamhandler.LoadBundleStreamHandler
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin

import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

import primitives.PrimitiveConstructor
import primitives.PrimitiveSpec

import signinintent.SignInIntentController

@RunWith(RobolectricTestRunner::class)
class TaggedCallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The result and request-callback fakes each add one line here, so tests compare exact strings
     * in order.
     */
    private val calls = ArrayList<String>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { calls += "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { calls += "error $errorCode $errorMessage" }
    }
    private val callback = object : RequestCallback {
        override fun onResponseStarted(request: Any?, info: WrappedResponseInfo) { calls += "started $request ${info.info.url}" }
        override fun onReadCompleted(request: Any?, info: Any?, buffer: ByteBuffer) { calls += "read $info ${buffer.position()}" }
        override fun onSucceeded(request: Any?, info: Any?) { calls += "succeeded $info" }
    }

    /**
     * Passes the check to getFuture as its attach step and blocks on get until the check resolves
     * the future.
     */
    private fun certificateCheck(context: android.content.Context, config: l7_2) =
        CallbackToFutureAdapter.getFuture(TaggedCallback(0, context, config)).get()

    /**
     * Replaces the app's signing info on the package-manager shadow with a single signature built
     * from the hex string.
     */
    private fun signApp(hex: String) {
        val info = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
    }

    @Test
    fun signingCertificateMatchResolvesToItsHex() {
        signApp(CERT)
        // A match resolves to the certificate's lower-case hex, and CERT is already lower-case, so
        // the two strings compare equal.
        assertEquals(CERT, certificateCheck(app, l7_2(CERT)))
    }

    @Test
    fun certificateCheckResolvesEmptyOnMismatchFailureAndOldApi() {
        signApp("0102")
        // A signature that differs from the config's certificate resolves empty, and so does a
        // config naming another value.
        assertEquals("", certificateCheck(app, l7_2(CERT)))
        assertEquals("", certificateCheck(app, l7_2("00")))
        // getPackageInfo fails for this unknown package name, yet the check still resolves empty
        // instead of failing the future.
        val unknown = object : ContextWrapper(app) { override fun getPackageName() = "no.such.app" }
        assertEquals("", certificateCheck(unknown, l7_2(CERT)))
        signApp(CERT)
        // Even with CERT signing the app, an SDK_INT of R makes the check resolve empty.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            assertEquals("", certificateCheck(app, l7_2(CERT)))
        } finally {
            // SDK_INT is set back to VANILLA_ICE_CREAM in finally, so a failed assertion cannot
            // leave R in place.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun decryptBuildsThePrimitiveFromKeyAndSpec() {
        val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        val sealed = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal("hi".toByteArray())
        // decrypt returns a Cipher built from the key handle and the spec's transformation, and
        // finishing the sealed bytes with it gives back hi.
        val cipher = TaggedCallback(0, PrimitiveConstructor(), PrimitiveSpec("AES/ECB/PKCS5Padding")).decrypt(KeyHandle(key)) as Cipher
        assertEquals("hi", String(cipher.doFinal(sealed)))
    }

    @Test
    fun completedTasksReachTrackerRunnerAndPlugins() {
        val source = TaskCompletionSource<Any?>().apply { setResult("value") }
        val tracker = u13().apply { e.add(source) }
        // After job 1 completes, tracker.e no longer holds the source.
        TaggedCallback(1, tracker, source).onComplete(source.task)
        assertTrue(tracker.e.isEmpty())

        val runner = TransactionRunner()
        // Jobs 5 and 6 both hand the completed task to the runner, so it is recorded twice.
        TaggedCallback(5, runner, source.task).onComplete(source.task)
        TaggedCallback(6, runner, com.google.firebase.firestore.core.Transaction()).onComplete(source.task)
        assertEquals(listOf(source.task, source.task), runner.finished)

        val failed = TaskCompletionSource<Any?>().apply { setException(IllegalStateException("down")) }
        // Job 12 answers success with the task's value, and the messaging plugin answers the
        // failed task with an error that carries its code and the exception message.
        TaggedCallback(12, PendingCall(result), FlutterFirebaseFunctionsPlugin()).onComplete(source.task)
        TaggedCallback(0, FlutterFirebaseMessagingPlugin(), result).onComplete(failed.task)
        assertEquals(listOf("success value", "error firebase_messaging down"), calls)
    }

    @Test
    fun downloadedModelFileReachesTheHandler() {
        val handler = ModelManager.TaskHandler()
        val model = Model()
        val file = File("model.tflite")
        // The handler stores the downloaded file under the model that was passed in.
        TaggedCallback(0, handler, model).onComplete(file)
        assertSame(file, handler.files[model])
    }

    @Test
    fun signInFailuresAreMappedAndPostedUnlessCancelled() {
        // These controllers run posted work straight away, so the failure is set by the time
        // onFailure returns.
        val intent = SignInIntentController { it.run() }
        // Status 7 becomes an InterruptedFailure whose message names the get sign-in intent step
        // and carries the API message.
        TaggedCallback(2, intent, CancellationSignal()).onFailure(ApiException(7, "net"))
        assertTrue(intent.failure is InterruptedFailure)
        assertEquals("During get sign-in intent, failure response from one tap: net", intent.failure!!.message)

        val begin = BeginSignInController { it.run() }
        // Status 10 during begin sign-in becomes a NoCredentialFailure.
        TaggedCallback(0, begin, CancellationSignal()).onFailure(ApiException(10, "dev"))
        assertTrue(begin.failure is NoCredentialFailure)
        assertEquals("During begin sign in, failure response from one tap: dev", begin.failure!!.message)

        val cancelled = BeginSignInController { it.run() }
        // With the signal already cancelled, no failure is posted.
        TaggedCallback(0, cancelled, CancellationSignal().apply { cancel() }).onFailure(ApiException(7))
        assertNull(cancelled.failure)
    }

    @Test
    fun failuresReachTheAppCheckProviderAndTheBundleSink() {
        val provider = DebugAppCheckProvider()
        val e = IllegalStateException("bad bundle")
        // Job 4 hands the provider its second argument together with the exception.
        TaggedCallback(4, provider, "secret").onFailure(e)
        assertEquals("secret" to e, provider.failure)
        val sink = object : EventChannel.EventSink {
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { calls += "$errorCode $errorMessage" }
        }
        // Job 11 sends the exception's message as an error under the firebase_firestore code.
        TaggedCallback(11, LoadBundleStreamHandler(), sink).onFailure(e)
        assertEquals(listOf("firebase_firestore bad bundle"), calls)
    }

    @Test
    fun shakeAndTransactionStartReachTheirOwners() {
        // The app id is recorded only for settings built with true.
        TaggedCallback(0, FetchedAppSettings(true), "app-1").onShake()
        TaggedCallback(0, FetchedAppSettings(false), "app-2").onShake()
        assertTrue("app-1" in CodelessManager.checkedApps && "app-2" !in CodelessManager.checkedApps)

        val plugin = FlutterFirebaseFirestorePlugin()
        val transaction = Transaction()
        // onStarted stores the transaction under the id given as the second argument.
        TaggedCallback(0, plugin, "tx").onStarted(transaction)
        assertSame(transaction, plugin.transactions["tx"])
    }

    @Test
    fun openReadsTheZipEntry() {
        val file = File.createTempFile("lib", ".zip")
        // Writes a one-entry zip to a temporary file; open must return a stream of that entry's
        // bytes.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("lib.so")); it.write("elf".toByteArray()) }
        ZipFile(file).use { zip ->
            assertEquals("elf", TaggedCallback(0, zip, zip.getEntry("lib.so")).open().readBytes().decodeToString())
        }
    }

    @Test
    fun callOpensConnectionsOrForwardsTheResponseStart() {
        val url = URL("http://localhost/ad")
        // Job 14 opens a connection for the URL through the engine holder. Only the connection's
        // url is compared, and opening a URLConnection does not connect by itself.
        assertEquals(url, (TaggedCallback(14, EngineHolder(Engine()), url).call() as java.net.URLConnection).url)

        val info = object : UrlResponseInfo() {
            override fun getUrl() = "http://localhost/ad"
            override fun getUrlChain() = listOf(getUrl())
            override fun getHttpStatusCode() = 200
            override fun getHttpStatusText() = "OK"
            override fun getHeaders() = throw UnsupportedOperationException()
            override fun wasCached() = false
            override fun getNegotiatedProtocol() = "http/1.1"
            override fun getReceivedByteCount() = 0L
        }
        // call returns null and forwards the response start to the callback with the request tag
        // and the url.
        assertNull(TaggedCallback(0, CallbackForwarder(callback, "req"), info).call())
        assertEquals(listOf("started req http://localhost/ad"), calls)
    }

    @Test
    fun thenRunsTheHandlersContinuation() {
        val task = TaskCompletionSource<Any?>().apply { setResult(3) }.task
        val handler = ConfigFetchHandler { t, extra -> "${t.result} $extra" }
        // then hands the task and the second argument to the handler. Job 8 passes a map and job 7
        // a date, while the realtime client ignores its second argument.
        assertEquals("3 {a=b}", TaggedCallback(8, handler, hashMapOf("a" to "b")).then(task))
        assertEquals("3 ${Date(0)}", TaggedCallback(7, handler, Date(0)).then(task))
        assertEquals("3 x", TaggedCallback(0, ConfigRealtimeHttpClient { t, _ -> "${t.result} x" }, task).then(task))
    }

    @Test
    fun channelReadsAndEndsOnce() {
        val listener = RequestListener(callback, "req") { it.run() }
        // The request starts in state 5 with a three-byte channel.
        val request = ChannelRequest(Channels.newChannel("abc".byteInputStream()), listener, "info").apply { state.set(5) }
        TaggedCallback(0, request, ByteBuffer.allocate(8)).run()
        TaggedCallback(0, request, ByteBuffer.allocate(0)).run()
        // The first run reads 3 bytes into an 8-byte buffer, the zero-capacity buffer reads 0, and
        // both reads are reported.
        assertEquals(listOf("read info 3", "read info 0"), calls)
        TaggedCallback(0, request, ByteBuffer.allocate(8)).run()
        // The third run finds the channel at its end. It still counts as a read, closes the
        // channel, disconnects, moves the state to 7 and reports success.
        assertEquals(3, request.readCount)
        assertFalse(request.channel!!.isOpen)
        assertTrue(request.disconnected && request.state.get() == 7)
        assertEquals("succeeded info", calls.last())

        // With no channel, the first run reports success and the second adds nothing; readCount
        // stays 0.
        val detached = ChannelRequest(null, listener, "late").apply { state.set(5) }
        TaggedCallback(0, detached, ByteBuffer.allocate(8)).run()
        TaggedCallback(0, detached, ByteBuffer.allocate(8)).run()
        assertEquals(1, calls.count { it == "succeeded late" })
        assertEquals(0, detached.readCount)
    }

    private companion object {
        /**
         * Lower-case hex used both as the app's signature and as the config's certificate and
         * expected result.
         */
        const val CERT = "3082016f30820115a0030201020214571f9bade36b96e55059a9f7982865ccfb506eac300a06082a8648ce3d040302300c310a300806035504030c01743020170d3236313231383133303935325a180f32313236313132343133303935325a300c310a300806035504030c01743059301306072a8648ce3d020106082a8648ce3d030107034200047861d418bee9aa79e1480d1d9cedc188f03f2877a49524071141405f146aafc32a0ae663380e1b50eacf59311695b2fa251f18939baa635072ed01ce5d3b303aa3533051301d0603551d0e04160414b91759a30f6f0cf24ffa28d7371ec8bbfd2aea0d301f0603551d23041830168014b91759a30f6f0cf24ffa28d7371ec8bbfd2aea0d300f0603551d130101ff040530030101ff300a06082a8648ce3d040302034800304502210082591b7335f173b4ff4d1e82663c7a7442c7b7e4e872935387a56d497402a9ba022021d8db38ebf8362496c47e4f5f039488ad17b775727ef1d25976731555ef7297"
    }
}

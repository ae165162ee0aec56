/*
 * Routes callbacks from several libraries through one class. Each instance holds an integer kind
 * plus two untyped values, target and payload. Each interface method casts those two values to the
 * types its branch expects and either does the work inline or forwards them, with the callback's
 * own argument, to a static helper. Methods that serve several purposes switch on kind, and any
 * kind without an explicit branch falls into that method's else branch. Nothing is shared between
 * instances, so a kind paired with the wrong target or payload types fails at the first cast with
 * a ClassCastException.
 */
package app.dispatch

import ads_mobile_sdk.l7_2
import ads_mobile_sdk.u13

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.http.UrlResponseInfo
import android.os.Build
import android.os.CancellationSignal
import android.text.TextUtils

import androidx.concurrent.futures.CallbackToFutureAdapter

import beginsignin.BeginSignInController
import beginsignin.BeginSignInResultTask

import cancellation.CancellationChecks

import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.codeless.ViewIndexingTrigger
import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.internal.FetchedAppSettings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.debug.internal.DebugAppCheckProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient

import credentialcodes.CredentialStatusCodes

import credentialerrors.CanceledFailure
import credentialerrors.CredentialFailure
import credentialerrors.InterruptedFailure
import credentialerrors.NoCredentialFailure
import credentialerrors.UnknownFailure

import crypto.KeyHandle

import encoding.Encoding

import eventstore.DatabaseFunction
import eventstore.EventDatabase
import eventstore.HealthMetricsStore
import eventstore.Metadata
import eventstore.StoredEvent

import functions.PendingCall

import httpengine.CallbackForwarder
import httpengine.ChannelRequest
import httpengine.EngineHolder
import httpengine.IoCallable
import httpengine.IoRunnable
import httpengine.ListenerTask
import httpengine.RequestTask
import httpengine.WrappedResponseInfo

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.crashlytics.ElfBuildIdReader
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.streamhandler.LoadBundleStreamHandler
import io.flutter.plugins.firebase.firestore.streamhandler.TransactionStreamHandler
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import metrics.DropReason

import primitives.PrimitiveConstructor
import primitives.PrimitiveSpec

import priority.Priority

import signinintent.SignInIntentController
import signinintent.SignInIntentResultTask

import synchronization.CriticalSection

import transport.TransportRoute

import upload.Uploader

/**
 * The same kind value can mean different things in different methods, because each method checks
 * only its own kinds and sends every other value to its else branch.
 */
class TaggedCallback(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : CallbackToFutureAdapter.Resolver<String>, OnCompleteListener<Any?>, OnFailureListener, ViewIndexingTrigger.OnShakeListener, Continuation<Any?, Any?>, TransactionStreamHandler.OnTransactionStartedListener, IoCallable, IoRunnable, CriticalSection, DatabaseFunction, FileDownloadTask.Callback, ElfBuildIdReader.StreamSource {
    /**
     * Resolves the future with "" right away below Android S, and also when the package or a
     * certificate cannot be read. On the normal path it does not set the completer here; it hands
     * the completer, wrapped in CompleterCallback, to SignatureChecker together with the expected
     * certificates. The returned "" is only the adapter's debug tag, not the future's value.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<String>): Any {
        val context = target as Context
        val adsConfig = payload as l7_2
        // Builds older than S (API 31) skip the check entirely and complete with "" before any
        // package or certificate work happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            completer.set("")
            return ""
        } else {
            try {
                val packageName = context.packageName
                val factory = CertificateFactory.getInstance("X.509")
                // The value from adsConfig.I() takes priority, and the embedded hex literal is
                // used only when that value is null or empty, since TextUtils.isEmpty treats both
                // the same.
                val releaseCandidates = arrayOf<String?>(
                    adsConfig.I(),
                    "308204433082032ba003020102020900c2e08746644a308d300d06092a864886f70d01010405003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3038303832313233313333345a170d3336303130373233313333345a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820120300d06092a864886f70d01010105000382010d00308201080282010100ab562e00d83ba208ae0a966f124e29da11f2ab56d08f58e2cca91303e9b754d372f640a71b1dcb130967624e4656a7776a92193db2e5bfb724a91e77188b0e6a47a43b33d9609b77183145ccdf7b2e586674c9e1565b1f4c6a5955bff251a63dabf9c55c27222252e875e4f8154a645f897168c0b1bfc612eabf785769bb34aa7984dc7e2ea2764cae8307d8c17154d7ee5f64a51a44a602c249054157dc02cd5f5c0e55fbef8519fbe327f0b1511692c5a06f19d18385f5c4dbc2d6b93f68cc2979c70e18ab93866b3bd5db8999552a0e3b4c99df58fb918bedc182ba35e003c1b4b10dd244a8ee24fffd333872ab5221985edab0fc0d0b145b6aa192858e79020103a381d93081d6301d0603551d0e04160414c77d8cc2211756259a7fd382df6be398e4d786a53081a60603551d2304819e30819b8014c77d8cc2211756259a7fd382df6be398e4d786a5a178a4763074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964820900c2e08746644a308d300c0603551d13040530030101ff300d06092a864886f70d010104050003820101006dd252ceef85302c360aaace939bcff2cca904bb5d7a1661f8ae46b2994204d0ff4a68c7ed1a531ec4595a623ce60763b167297a7ae35712c407f208f0cb109429124d7b106219c084ca3eb3f9ad5fb871ef92269a8be28bf16d44c8d9a08e6cb2f005bb3fe2cb96447e868e731076ad45b33f6009ea19c161e62641aa99271dfd5228c5c587875ddb7f452758d661f6cc0cccb7352e424cc4365c523532f7325137593c4ae341f4db41edda0d0b1071a7c440f0fe9ea01cb627ca674369d084bd2fd911ff06cdbf2cfa10dc0f893ae35762919048c7efc64c7144178342f70581c9de573af55b390dd7fdb9418631895d5f759f30112687ff621410c069308a"
                )
                // Take the first non-empty candidate, or "" if both are empty.
                var cert: String? = ""
                var i = 0
                // The bound 2 matches the two-element candidate array; the loop stops at the first
                // usable entry.
                while (i < 2) {
                    if (!TextUtils.isEmpty(releaseCandidates[i])) {
                        cert = releaseCandidates[i]
                        break
                    }
                    i++
                }
                // The chosen lower-case base-16 text is decoded to raw bytes for the X.509
                // factory, and a parse failure in generateCertificate surfaces as the
                // CertificateException handled below.
                val bytes = Encoding.BASE16.lowerCase().decode(cert)
                val certificateList = ArrayList<Certificate>()
                certificateList.add(factory.generateCertificate(ByteArrayInputStream(bytes)))
                // Non-user builds also accept the second certificate.
                if ("user" != Build.TYPE) {
                    // Same selection rule as the release pair: the value from adsConfig.t() wins
                    // when non-empty, otherwise the embedded literal is used.
                    val testCandidates = arrayOf<String?>(
                        adsConfig.t(),
                        "308204a830820390a003020102020900d585b86c7dd34ef5300d06092a864886f70d0101040500308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d301e170d3038303431353233333635365a170d3335303930313233333635365a308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100d6ce2e080abfe2314dd18db3cfd3185cb43d33fa0c74e1bdb6d1db8913f62c5c39df56f846813d65bec0f3ca426b07c5a8ed5a3990c167e76bc999b927894b8f0b22001994a92915e572c56d2a301ba36fc5fc113ad6cb9e7435a16d23ab7dfaeee165e4df1f0a8dbda70a869d516c4e9d051196ca7c0c557f175bc375f948c56aae86089ba44f8aa6a4dd9a7dbf2c0a352282ad06b8cc185eb15579eef86d080b1d6189c0f9af98b1c2ebd107ea45abdb68a3c7838a5e5488c76c53d40b121de7bbd30e620c188ae1aa61dbbc87dd3c645f2f55f3d4c375ec4070a93f7151d83670c16a971abe5ef2d11890e1b8aef3298cf066bf9e6ce144ac9ae86d1c1b0f020103a381fc3081f9301d0603551d0e041604148d1cc5be954c433c61863a15b04cbc03f24fe0b23081c90603551d230481c13081be80148d1cc5be954c433c61863a15b04cbc03f24fe0b2a1819aa48197308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d820900d585b86c7dd34ef5300c0603551d13040530030101ff300d06092a864886f70d0101040500038201010019d30cf105fb78923f4c0d7dd223233d40967acfce00081d5bd7c6e9d6ed206b0e11209506416ca244939913d26b4aa0e0f524cad2bb5c6e4ca1016a15916ea1ec5dc95a5e3a010036f49248d5109bbf2e1e618186673a3be56daf0b77b1c229e3c255e3e84c905d2387efba09cbf13b202b4e5a22c93263484a23d2fc29fa9f1939759733afd8aa160f4296c2d0163e8182859c6643e9c1962fa0c18333335bc090ff9a6b22ded1ad444229a539a94eefadabd065ced24b3e51e5dd7b66787bef12fe97fba484c423fb4ff8cc494c02f0f5051612ff6529393e8e46eac5bb21f277c151aa5f2aa627d1e89da70ab6033569de3b9897bfff7ca9da3e1243f60b"
                    )
                    // Resetting cert keeps the release choice from carrying over when neither test
                    // candidate is usable.
                    cert = ""
                    var j = 0
                    while (j < 2) {
                        if (!TextUtils.isEmpty(testCandidates[j])) {
                            cert = testCandidates[j]
                            break
                        }
                        j++
                    }
                    val releaseBytes = Encoding.BASE16.lowerCase().decode(cert)
                    certificateList.add(factory.generateCertificate(ByteArrayInputStream(releaseBytes)))
                }
                // The list holds one certificate on "user" builds and two on any other build type,
                // so the completer's outcome depends on what SignatureChecker finds for this
                // package against that list.
                SignatureChecker.checkSigningCertificates(context.packageManager, packageName, certificateList, CompleterCallback(completer))
                return ""
            } catch (e: PackageManager.NameNotFoundException) {
                completer.set("")
                return ""
            } catch (e: CertificateException) {
                completer.set("")
                return ""
            } catch (e: NoClassDefFoundError) {
                completer.set("")
                return ""
            }
        }
    }

    /**
     * Serves as the database function. Kind 19 prunes over-retried events and returns null. Every
     * other kind loads a batch of events for a route, attaches their metadata rows, and returns
     * the list.
     */
    override fun apply(input: Any?): Any? {
        return when (kind) {
            19 -> {
                val store = target as EventDatabase
                val statement = payload as String
                val database = input as SQLiteDatabase
                // The caller-supplied statement runs first. Over-retried rows are then counted per
                // transport before the DELETE removes them, because reversing the order would
                // leave nothing to count. For example, three "a" rows with 16, 17 and 20 attempts
                // produce recordDroppedEvents(3, MAX_RETRIES_REACHED, "a").
                database.compileStatement(statement).execute()
                val cursor = database.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                    null
                )
                try {
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transportName = cursor.getString(1)
                        store.recordDroppedEvents(count.toLong(), DropReason.MAX_RETRIES_REACHED, transportName)
                    }
                } finally {
                    // The finally block closes the cursor even when recordDroppedEvents throws.
                    cursor.close()
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                null
            }
            else -> {
                val store = target as EventDatabase
                val route = payload as TransportRoute
                val database = input as SQLiteDatabase
                val config = store.config
                // Events of the route's own priority are loaded first, so they take the front of
                // the batch.
                val events = store.loadEvents(database, route, config.loadBatchSize)
                // Fill the remaining batch with events of the other priorities.
                for (priority in Priority.values()) {
                    if (priority != route.priority) {
                        // Example: with loadBatchSize 100 and 60 events already loaded, the next
                        // priority may add up to 40; once the list holds 100, the loop stops.
                        val remaining = config.loadBatchSize - events.size
                        if (remaining <= 0) {
                            break
                        }
                        events.addAll(store.loadEvents(database, route.withPriority(priority), remaining))
                    }
                }
                val metadataById = HashMap<Long, MutableSet<Metadata>>()
                // Builds a comma-separated id list, for example ids 4, 7 and 9 give "event_id IN
                // (4,7,9)"; the comma is skipped after the last id.
                val selection = StringBuilder("event_id IN (")
                for (i in 0 until events.size) {
                    selection.append((events[i] as StoredEvent).id)
                    if (i < events.size - 1) {
                        selection.append(',')
                    }
                }
                selection.append(')')
                val cursor = database.query(
                    "event_metadata", arrayOf("event_id", "name", "value"),
                    selection.toString(), null, null, null, null
                )
                try {
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        // Metadata rows are grouped per event id, with a set created the first
                        // time an id appears.
                        var set = metadataById[id]
                        if (set == null) {
                            set = HashSet()
                            metadataById[id] = set
                        }
                        set.add(Metadata(cursor.getString(1), cursor.getString(2)))
                    }
                } finally {
                    cursor.close()
                }
                // A ListIterator lets each event be replaced in place, so the batch keeps its load
                // order.
                val iterator = events.listIterator()
                while (iterator.hasNext()) {
                    val stored = iterator.next() as StoredEvent
                    val id = stored.id
                    // Events that have no metadata rows stay in the list unchanged.
                    if (!metadataById.containsKey(id)) {
                        continue
                    }
                    val builder = stored.event.toBuilder()
                    for (metadata in metadataById.getValue(id)) {
                        builder.addMetadata(metadata.name, metadata.value)
                    }
                    val transportRoute = stored.transportRoute
                    val rebuilt = builder.build()
                    // The rebuilt entry keeps the original id and transport route and differs only
                    // by the added metadata.
                    iterator.set(StoredEvent(id, transportRoute, rebuilt))
                }
                events
            }
        }
    }

    /**
     * Builds a primitive by passing the handle's key and the spec's value to the constructor; any
     * GeneralSecurityException from either step reaches the caller.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(keyHandle: KeyHandle): Any? {
        val constructor = this.target as PrimitiveConstructor
        val spec = this.payload as PrimitiveSpec
        return constructor.construct(keyHandle.key(), spec.spec())
    }

    /**
     * Kind 17 deletes stored events by id. Every other kind treats the payload as a map from
     * transport name to count and records each count as dropped for invalid payload. Both paths
     * return null.
     */
    override fun executeCleanup(): Any? {
        when (kind) {
            17 -> {
                val uploader = this.target as Uploader
                val ids = this.payload as Iterable<*>
                val eventDatabase = uploader.eventStore as EventDatabase
                // An empty id collection skips the DELETE entirely, so no statement with an empty
                // id list is compiled.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventDatabase.toIdList(ids)
                    eventDatabase.getDatabase().compileStatement(sql).execute()
                }
            }
            else -> {
                val uploader = this.target as Uploader
                // Example: a payload of {"t": 2} produces one recordDroppedEvents(2,
                // INVALID_PAYLOD, "t") call; an empty map records nothing.
                for ((key, value) in this.payload as HashMap<*, *>) {
                    val metricsStore = uploader.healthMetricsStore as HealthMetricsStore
                    val count = (value as Int).toLong()
                    (metricsStore as EventDatabase).recordDroppedEvents(count, DropReason.INVALID_PAYLOD, key as String)
                }
            }
        }
        return null
    }

    /**
     * Kind 1 does its work inline; kinds 5, 6 and 12 forward to static helpers, and every other
     * kind goes to the messaging plugin with the pending MethodChannel result and the finished
     * task.
     */
    override fun onComplete(task: Task<Any?>) {
        when (this.kind) {
            1 -> {
                val tracker = this.target as u13
                val taskCompletionSource = this.payload as TaskCompletionSource<*>
                // The removal from tracker.e runs while holding the monitor of tracker.f, so it is
                // serialized with any other code that locks the same object.
                synchronized(tracker.f) {
                    tracker.e.remove(taskCompletionSource)
                }
            }
            5 -> TransactionRunner.c(this.target as TransactionRunner, this.payload as Task<*>, task)
            6 -> TransactionRunner.a(this.target as TransactionRunner, this.payload as Transaction, task)
            12 -> FlutterFirebaseFunctionsPlugin.b(this.target as PendingCall, this.payload as FlutterFirebaseFunctionsPlugin, task)
            else -> FlutterFirebaseMessagingPlugin.q(this.target as FlutterFirebaseMessagingPlugin, this.payload as MethodChannel.Result, task)
        }
    }

    /**
     * Hands the downloaded file, together with its model, to the model manager's task handler.
     */
    override fun onComplete(file: File) {
        ModelManager.TaskHandler.Companion.a(this.target as ModelManager.TaskHandler, this.payload as Model, file)
    }

    /**
     * Kind 2 and the else branch differ only in the controller type, the message text and the
     * result task's last argument (1 versus 0). Kinds 4 and 11 forward the exception to their
     * owners.
     */
    override fun onFailure(e: Exception) {
        when (this.kind) {
            2 -> {
                val controller = this.target as SignInIntentController
                val cancellationSignal = this.payload as CancellationSignal
                // Only an ApiException whose status code is in INTERRUPTED_CODES becomes an
                // InterruptedFailure. Any other failure, such as a plain IOException or an
                // ApiException with another code, becomes a NoCredentialFailure.
                val tag = if (e is ApiException && CredentialStatusCodes.INTERRUPTED_CODES.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val errMsg = "During get sign-in intent, failure response from one tap: ${e.message}"
                val exception: CredentialFailure = when (tag) {
                    "GET_NO_CREDENTIALS" -> NoCredentialFailure(errMsg)
                    "GET_INTERRUPTED" -> InterruptedFailure(errMsg)
                    "GET_CANCELED_TAG" -> CanceledFailure(errMsg)
                    else -> UnknownFailure(errMsg)
                }
                // When the caller has already cancelled, the result is not posted at all, so no
                // result task reaches the controller's executor.
                if (!CancellationChecks.isCancelled(cancellationSignal)) {
                    controller.getExecutor().execute(SignInIntentResultTask(controller, exception, 1))
                }
            }
            4 -> DebugAppCheckProvider.a(this.target as DebugAppCheckProvider, this.payload as String, e)
            11 -> LoadBundleStreamHandler.a(this.target as LoadBundleStreamHandler, this.payload as EventChannel.EventSink, e)
            else -> {
                val controller = this.target as BeginSignInController
                val cancellationSignal = this.payload as CancellationSignal
                // Same classification as the sign-in-intent branch: interrupted status codes map
                // to InterruptedFailure and everything else to NoCredentialFailure.
                val tag = if (e is ApiException && CredentialStatusCodes.INTERRUPTED_CODES.contains(e.statusCode)) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val errMsg = "During begin sign in, failure response from one tap: ${e.message}"
                val exception: CredentialFailure = when (tag) {
                    "GET_NO_CREDENTIALS" -> NoCredentialFailure(errMsg)
                    "GET_INTERRUPTED" -> InterruptedFailure(errMsg)
                    "GET_CANCELED_TAG" -> CanceledFailure(errMsg)
                    else -> UnknownFailure(errMsg)
                }
                // The result goes through the controller's executor and is suppressed when the
                // cancellation signal has already fired.
                if (!CancellationChecks.isCancelled(cancellationSignal)) {
                    controller.getExecutor().execute(BeginSignInResultTask(controller, exception, 0))
                }
            }
        }
    }

    /**
     * Forwards the app settings and the string payload to the codeless manager when a shake is
     * detected.
     */
    override fun onShake() {
        CodelessManager.b(this.target as FetchedAppSettings, this.payload as String)
    }

    /**
     * Passes the started transaction, with the string payload, to the Firestore plugin.
     */
    override fun onStarted(transaction: com.google.firebase.firestore.Transaction) {
        FlutterFirebaseFirestorePlugin.J(this.target as FlutterFirebaseFirestorePlugin, this.payload as String, transaction)
    }

    /**
     * Opens the stream for the given entry of the zip file through the build-id reader helper.
     */
    override fun open(): InputStream {
        return ElfBuildIdReader.Companion.b(this.target as ZipFile, this.payload as ZipEntry)
    }

    /**
     * Kind 14 opens a connection for the URL through the holder's engine and returns it. Every
     * other kind wraps the response info and reports onResponseStarted to the forwarder's
     * callback, then returns null. An IOException from either path reaches the caller.
     */
    @Throws(IOException::class)
    override fun call(): Any? {
        return when (kind) {
            14 -> {
                val holder = this.target as EngineHolder
                val url = this.payload as URL
                holder.engine.openConnection(url)
            }
            else -> {
                val forwarder = this.target as CallbackForwarder
                val info = this.payload as UrlResponseInfo
                val responseInfo = WrappedResponseInfo.from(info)
                forwarder.callback.onResponseStarted(forwarder.request, responseInfo)
                null
            }
        }
    }

    /**
     * Each kind forwards the finished task, with its own target and payload, to a config helper;
     * kind 7 carries a Date, kind 8 a string map, and the else branch another task.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            7 -> ConfigFetchHandler.c(target as ConfigFetchHandler, payload as Date, task)
            8 -> ConfigFetchHandler.d(target as ConfigFetchHandler, payload as HashMap<String, String>, task)
            else -> ConfigRealtimeHttpClient.a(target as ConfigRealtimeHttpClient, payload as Task<Any?>, task)
        }
    }

    /**
     * Performs one read into the buffer. Any result other than -1, including a zero-byte read, is
     * reported as onReadCompleted and returns. A missing channel is treated like end of data.
     */
    @Throws(IOException::class)
    override fun run() {
        val request = this.target as ChannelRequest
        val buffer = this.payload as ByteBuffer
        val channel = request.channel
        val read: Int
        if (channel != null) {
            // The read counter advances only when a real channel read is attempted, never on the
            // null-channel path.
            request.readCount++
            read = channel.read(buffer)
        } else {
            read = -1
        }
        val listener = request.listener
        if (read != -1) {
            val responseInfo = request.responseInfo
            // The listener dispatches the read notification with the same buffer that was just
            // filled, so the caller must not reuse it before the listener is done.
            listener.dispatch(
                com.google.firebase.crashlytics.internal.concurrency.a_2(listener, responseInfo, buffer, 8),
                "onReadCompleted"
            )
            return
        }
        // End of data: close the channel and report success only once.
        val channelToClose = request.channel
        // The channel is closed before any success is reported, and a null channel is simply
        // skipped.
        channelToClose?.close()
        // Only the caller that moves state from 5 to 7 schedules the disconnect and posts
        // onSucceeded. If the state is anything other than 5, this end-of-data pass reports
        // nothing.
        if (request.state.compareAndSet(5, 7)) {
            request.schedule("fireDisconnect", RequestTask(request, 2))
            val responseInfo = request.responseInfo
            listener.post("onSucceeded", ListenerTask(listener, responseInfo, 1))
        }
    }
}

package app.dispatch

import android.content.pm.PackageManager

import androidx.concurrent.futures.CallbackToFutureAdapter

import encoding.Encoding

import java.security.cert.Certificate

object SignatureChecker {
    /**
     * Tells [callback] the first of [certificates] that signs [packageName], or null when none
     * does. NameNotFoundException for an unknown package reaches the caller.
     */
    fun checkSigningCertificates(
        packageManager: PackageManager,
        packageName: String,
        certificates: List<Certificate>,
        callback: CompleterCallback,
    ) {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
        val signers = when {
            info == null -> emptyArray()
            info.hasMultipleSigners() -> info.apkContentsSigners
            else -> info.signingCertificateHistory
        }
        callback.onChecked(certificates.firstOrNull { certificate ->
            signers.any { it.toByteArray().contentEquals(certificate.encoded) }
        })
    }
}

/** Resolves the future with the matching certificate as lower-case hex, or "" when none matched. */
class CompleterCallback(private val completer: CallbackToFutureAdapter.Completer<String>) {
    fun onChecked(match: Certificate?) {
        completer.set(if (match == null) "" else Encoding.BASE16.lowerCase().encode(match.encoded))
    }
}

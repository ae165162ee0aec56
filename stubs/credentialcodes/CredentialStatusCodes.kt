// Stand-in for the status codes that the credential provider treats as an interrupted call.
package credentialcodes

object CredentialStatusCodes {
    /** NETWORK_ERROR (7) and CONNECTION_SUSPENDED_DURING_CALL (20). */
    val INTERRUPTED_CODES = setOf(7, 20)
}

// Stand-in for the credential provider's failures.
package credentialerrors

/**
 * Message-only failure kinds under one sealed base.
 */
sealed class CredentialFailure(message: String) : Exception(message)

class CanceledFailure(message: String) : CredentialFailure(message)

class InterruptedFailure(message: String) : CredentialFailure(message)

class NoCredentialFailure(message: String) : CredentialFailure(message)

class UnknownFailure(message: String) : CredentialFailure(message)

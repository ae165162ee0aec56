// Stand-in for Firestore's user-facing transaction.
package com.google.firebase.firestore

class Transaction

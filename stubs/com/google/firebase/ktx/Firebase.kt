// Stand-in for Firebase (com.google.firebase:firebase-ktx), which is not served here: the entry
// object that the analytics extension hangs on. Sends nothing anywhere.
package com.google.firebase.ktx

object Firebase

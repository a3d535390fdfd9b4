// Stand-in for the unserved firebase-ml-vision: the exception type that VisionImageProcessor declares.
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {
}

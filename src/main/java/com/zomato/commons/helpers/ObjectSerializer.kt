/*
 * Converts Serializable objects to strings and back using Java serialization, mapping each byte to
 * one char through ISO-8859-1 so the bytes survive the round trip. Failures are swallowed:
 * serialize returns "" and deserialize returns null.
 */
package com.zomato.commons.helpers

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.charset.Charset

object ObjectSerializer {

  const val CHARSET = "ISO-8859-1"

  fun <T : Serializable> serialize(obj: T?): String {
    if (obj == null) return ""
    try {
      val byteStream = ByteArrayOutputStream()
      val objStream = ObjectOutputStream(byteStream)
      objStream.writeObject(obj)
      objStream.close()
      return byteStream.toString(CHARSET)
    } catch (ignored: Exception) {
    }

    return ""
  }

  fun <T : Serializable> deserialize(string: String): T? {
    if (string.length == 0) {
      return null
    }

    try {
      val bytes = string.toByteArray(charset = Charset.forName(CHARSET))
      val byteArrayInputStream = ByteArrayInputStream(bytes)
      val objectInputStream = ObjectInputStream(byteArrayInputStream)
      val obj = objectInputStream.readObject()
      // The cast to T is unchecked, so a stored object of another Serializable type only fails
      // later, where the caller uses it as T.
      @Suppress("UNCHECKED_CAST") return if (obj is Serializable) obj as T else null
    } catch (ignored: Exception) {
    }
    return null
  }

  /**
   * clazz only fixes T for the caller; the result is not checked against it.
   */
  fun <T : Serializable> deserialize(string: String, clazz: Class<T>): T? {
    return deserialize(string)
  }
}

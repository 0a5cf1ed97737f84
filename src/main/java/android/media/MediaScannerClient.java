/*
 * Declares three callbacks: scanFile takes a path with modification time, size and directory and
 * no-media flags; handleStringTag takes a name/value pair; setMimeType takes a MIME type string.
 */
package android.media;

import org.robolectric.internal.bytecode.InstrumentedInterface;

@SuppressWarnings({
  "aliasing",
  "ConstantJavaTimeZone",
  "NewApi",
  "JdkObsolete",
  "JavaUtilDate",
  "UndefinedEquals",
  "NonCanonicalType",
  "MixedMutabilityReturnType",
  "Intrinsic",
  "EqualsIncompatibleType",
  "AndroidJdkLibsChecker"
})
public interface MediaScannerClient extends InstrumentedInterface {
  void scanFile(String path, long lastModified, long fileSize, boolean isDirectory, boolean noMedia);

  void handleStringTag(String name, String value);

  void setMimeType(String mimeType);
}

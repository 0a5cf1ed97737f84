/*
 * Extends Parcelable with a span type id, an internal form of that id, and an internal
 * parcel-writing method.
 */
package android.text;

import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface ParcelableSpan extends Parcelable, InstrumentedInterface {
int getSpanTypeId();
int getSpanTypeIdInternal();
void writeToParcelInternal(Parcel dest,int flags);
}

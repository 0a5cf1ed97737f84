/*
 * Declares three void, no-argument callback methods for implementers and also extends
 * InstrumentedInterface.
 */
package android.database.sqlite;

import org.robolectric.internal.bytecode.InstrumentedInterface;

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryInterfaceModifier"})
public interface SQLiteTransactionListener extends InstrumentedInterface {
    void onBegin();

    void onCommit();

    void onRollback();
}

/*
 * Checks that each Printer writes one line per println call. PrintWriterPrinter and
 * PrintStreamPrinter end every line with the platform separator, and StringBuilderPrinter adds
 * "\n" only when the text lacks one. The second test sends LogPrinter and LogWriter output to
 * ShadowLog and reads it back by tag through logged, one "priority message" string per entry.
 */
package android.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.bytecode.SandboxConfig;
import org.robolectric.shadows.ShadowLog;

/** Printers write each line to their writer, stream, builder or log. */
@RunWith(HostRunner.class)
@SandboxConfig(shadows = ShadowLog.class)
public class PrintersTest {
    @Test
    public void printersWriteLines() {
        StringWriter writer = new StringWriter();
        Printer printer = new PrintWriterPrinter(new PrintWriter(writer, true));
        printer.println("one");
        printer.println("");
        // An empty string still produces a line of its own, just a separator.
        assertEquals("one" + System.lineSeparator() + System.lineSeparator(), writer.toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        printer = new PrintStreamPrinter(new PrintStream(bytes, true));
        printer.println("two");
        assertEquals("two" + System.lineSeparator(), bytes.toString());

        StringBuilder builder = new StringBuilder();
        printer = new StringBuilderPrinter(builder);
        printer.println("three");
        // "four\n" already ends with a newline, so none is added; the empty string then gets one,
        // giving "three\nfour\n\n".
        printer.println("four\n");
        printer.println("");
        assertEquals("three\nfour\n\n", builder.toString());
    }

    /**
     * Formats each shadow log entry under the tag as its numeric priority, a space, then the
     * message.
     */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void logPrinterAndLogWriterReachTheLog() throws Exception {
        Printer printer = new LogPrinter(Log.WARN, "printer");
        printer.println("first");
        // The form that takes a log buffer id logs under the same tag as the two-argument form.
        new LogPrinter(Log.DEBUG, "printer", Log.LOG_ID_SYSTEM).println("second");
        assertEquals("[" + Log.WARN + " first, " + Log.DEBUG + " second]", logged("printer").toString());

        LogWriter writer = new LogWriter(Log.INFO, "writer");
        // A newline ends a logged line and the empty line between the two newlines is not logged,
        // while the text after the last newline waits for a flush.
        writer.write("a line\n\nanother");
        assertEquals("[" + Log.INFO + " a line]", logged("writer").toString());
        writer.flush();
        // Writes only the first two characters, "la", which have reached the log once close and
        // flush have run.
        writer.write("last", 0, 2);
        writer.close();
        writer.flush();
        assertEquals("[" + Log.INFO + " a line, " + Log.INFO + " another, " + Log.INFO + " la]",
                logged("writer").toString());
    }
}

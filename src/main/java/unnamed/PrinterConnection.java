/*
 * Keeps one process-wide binding to an external printer service and prepares raster data for it.
 * Connection state lives in static fields shared by every caller. bindPrinterService records the
 * application context and binds through the shared connection. resetConnection drops the service,
 * unbinds and wakes waiters on the connected latch, while isServiceAvailable only queries the
 * package manager. splitIntoStrips cuts a bitplane of 48 bytes per row into PrintBand pieces,
 * using isRowBlank and isRowCovered to pick cuts, and describeStatus turns a status code into a
 * user message.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.ranges.RangesKt;

public final class PrinterConnection {
    /**
     * Set by bindPrinterService and read by resetConnection, which needs it to unbind.
     */
    public static volatile Context appContext;
    public static final Object contextLock = new Object();
    public static final Object serviceLock = new Object();
    public static volatile IPosPrinterService printerService;
    /**
     * Replaced on every reset, so a waiter must read the field again to wait for the next
     * connection.
     */
    public static volatile CountDownLatch connectedLatch = new CountDownLatch(1);

    // Splits a bitplane image into print bands, preferring to cut inside blank rows outside protected sections.
    public static List splitIntoStrips(byte[] bitplanes, int totalRows, ArrayList<RenderSection> sections) {
        // A non-positive row count is treated as one row.
        int rows = totalRows < 1 ? 1 : totalRows;
        // These clamps fix constant values: at most 320 rows per band, a preferred search window
        // of 80 rows, and up to 12 blank rows dropped at each cut.
        int envMax = RangesKt.coerceIn(320, 64, 320);
        int preferred = RangesKt.coerceIn(80, 16, envMax - 16);
        int overlap = RangesKt.coerceIn(12, 0, 24);
        // Each row is 48 bytes, so 100 rows need 4800 bytes; a shorter buffer is rejected.
        int required = rows * 48;
        if (bitplanes.length < required) {
            String message = "Bitplane size (" + bitplanes.length + ") smaller than totalRows*widthBytes (" + required + ")";
            throw new IllegalArgumentException(message);
        }
        if (rows <= envMax) {
            // Small images go out as a single final band; final bands carry 152 in the last
            // argument and other bands carry 0.
            return Collections.singletonList(new PrintBand(true, 0, rows, required, 152));
        }
        List<PrintBand> strips = new ArrayList<>();
        int startRow = 0;
        while (startRow < rows) {
            int remaining = rows - startRow;
            if (remaining <= envMax) {
                strips.add(new PrintBand(true, startRow, remaining, remaining * 48, 152));
                return strips;
            }

            // remaining exceeds 320 here, so maxEnd is always startRow + 320.
            int maxEnd = Math.min(rows, startRow + envMax);
            // First non-empty section that starts inside this band and runs past its end
            int count = sections.size();
            int index = 0;
            RenderSection blocker;
            while (true) {
                if (index >= count) {
                    blocker = null;
                    break;
                }
                blocker = sections.get(index);
                index++;
                if (blocker.isEmpty()) {
                    continue;
                }
                int sectionStart = blocker.start;
                // A section qualifies if it starts after startRow and before maxEnd and its
                // inclusive end reaches maxEnd or beyond, so cutting at maxEnd would split it.
                if (sectionStart > startRow && maxEnd > sectionStart && blocker.end + 1 > maxEnd) {
                    break;
                }
            }

            int cut = blocker != null ? blocker.start : maxEnd;
            // cut becomes the last row before that section, or before the band limit.
            cut--;
            int minCut = startRow + 16;
            // The scan covers rows from cut down to winEnd; e.g. startRow 0 without a blocker
            // scans rows 319 down to 80.
            int winEnd = Math.min(startRow + preferred, cut < minCut ? minCut : cut);
            int lastRow = maxEnd - 1;
            if (winEnd > lastRow) {
                winEnd = lastRow;
            }
            int blankStart = -1;
            int blankEnd = -1;
            // Walk upwards from the cut looking for the longest run of blank rows
            while (true) {
                // When the window is exhausted, cut takes the bottom row of the longest short run,
                // or -1 if no run was found.
                if (cut < winEnd) {
                    cut = blankEnd;
                    break;
                }
                // A blank, uncovered row starts a run that is extended upward while rows stay
                // blank and uncovered, but its top never goes below startRow + 1.
                if (!isRowCovered(cut, sections) && isRowBlank(cut, bitplanes)) {
                    int top;
                    for (top = cut; top > startRow + 1; top--) {
                        int above = top - 1;
                        if (isRowCovered(above, sections) || !isRowBlank(above, bitplanes)) {
                            break;
                        }
                    }
                    int size = cut - top + 1;
                    int bestSize;
                    if (blankStart >= 0) {
                        bestSize = blankEnd - blankStart + 1;
                    } else {
                        bestSize = 0;
                    }
                    // Scanning from the bottom, the first run of three or more rows is taken at
                    // once, with cut left as its bottom row; shorter runs only compete on length.
                    if (size >= 3) {
                        blankStart = top;
                        break;
                    }
                    if (size > bestSize) {
                        blankStart = top;
                        blankEnd = cut;
                    }
                    cut = top - 1;
                } else {
                    cut--;
                }
            }

            // With no run in the window, each row from lastRow down to startRow + 16 is tried, and
            // the first blank, uncovered one is used together with its run.
            if (blankStart < 0) {
                if (minCut > lastRow) {
                    minCut = lastRow;
                }
                for (int row = lastRow; row >= minCut; row--) {
                    if (!isRowCovered(row, sections) && isRowBlank(row, bitplanes)) {
                        for (blankStart = row; blankStart > startRow + 1; blankStart--) {
                            int above = blankStart - 1;
                            if (isRowCovered(above, sections) || !isRowBlank(above, bitplanes)) {
                                break;
                            }
                        }
                        cut = row;
                        break;
                    }
                }
            }

            if (blankStart >= 0) {
                int gapEnd = Math.min(cut, lastRow);
                int gapStart = Math.min(blankStart, gapEnd);
                int span = gapEnd - gapStart;
                int gapSize = span + 1;
                if (span < 0) {
                    span = 0;
                }
                int margin = Math.min(overlap, span);
                // splitRow ends this band and nextStart begins the next, leaving margin rows of
                // the gap in neither; e.g. a gap of rows 200 to 229 gives margin 12, splitRow 209
                // and nextStart 221, so rows 209 to 220 are dropped.
                int splitRow = RangesKt.coerceIn((gapSize - margin + 1) / 2 + gapStart, startRow + 1, maxEnd);
                int nextStart = RangesKt.coerceIn(margin + splitRow, splitRow, rows);
                // If skipping the gap would reach the end, the whole remainder becomes the final
                // band instead.
                if (nextStart >= rows) {
                    strips.add(new PrintBand(true, startRow, remaining, remaining * 48, 152));
                    return strips;
                }
                int bandRows = splitRow - startRow;
                strips.add(new PrintBand(false, startRow, bandRows, bandRows * 48, 0));
                startRow = nextStart;
            } else {
                int bandLimit;
                // Without a usable gap, the band stops just before a straddling section when that
                // leaves at least 16 rows; otherwise it takes the full 320.
                if (blocker == null || (bandLimit = blocker.start - startRow) < 16) {
                    bandLimit = envMax;
                }
                int bandRows = Math.min(bandLimit, Math.min(envMax, remaining));
                int nextStart = startRow + bandRows;
                boolean last;
                if (nextStart >= rows) {
                    last = true;
                } else {
                    last = false;
                }
                strips.add(new PrintBand(last, startRow, bandRows, bandRows * 48, last ? 152 : 0));
                startRow = nextStart;
            }
        }
        return strips;
    }

    /**
     * Section bounds are inclusive at both ends, so a section from 10 to 12 covers rows 10, 11 and
     * 12.
     */
    public static final boolean isRowCovered(int row, List<RenderSection> sections) {
        Iterator<RenderSection> iterator = sections.iterator();
        while (iterator.hasNext()) {
            RenderSection section = iterator.next();
            if (row <= section.end && section.start <= row) {
                return true;
            }
        }
        return false;
    }

    public static boolean bindPrinterService(Context context) {
        Context application = context.getApplicationContext();
        // Refreshes the stored context first, then returns true without binding again if a service
        // is already held or an earlier bind succeeded.
        synchronized(contextLock) {
            appContext = application;
            if (printerService != null) {
                return true;
            } else if (bound) {
                return true;
            } else {

                // The two actions are tried in order within one package, and the first bind that
                // succeeds wins; a thrown exception counts as a failed bind.
                List candidates = Arrays.asList(new String[]{"com.iposprinter.iposprinterservice.IPosPrintService", "com.iposprinter.iposprinterservice.IPosPrinterService"});
                Iterator iterator = candidates.iterator();

                while (true) {
                    boolean connected = false;
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    String action = (String) iterator.next();
                    Intent intent = new Intent(action);
                    intent.setPackage("com.iposprinter.iposprinterservice");

                    try {
                        connected = application.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    } catch (Exception e) {
                    }
                    if (connected) {
                        bound = true;
                        return true;
                    }
                    try {
                        // A failed attempt is unbound, ignoring errors, before the next action is
                        // tried.
                        application.unbindService(connection);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static boolean isServiceAvailable(Context context) {
        // Never binds: returns true if a service is held, else whether either action resolves in
        // the package; any exception yields false.
        if (printerService == null) {
            try {
                PackageManager pm = context.getApplicationContext().getPackageManager();
                Intent intentStd = (new Intent("com.iposprinter.iposprinterservice.IPosPrintService")).setPackage("com.iposprinter.iposprinterservice");
                if (pm.resolveService(intentStd, 0) != null) {
                    return true;
                }

                Intent intentAlt = (new Intent("com.iposprinter.iposprinterservice.IPosPrinterService")).setPackage("com.iposprinter.iposprinterservice");
                if (pm.resolveService(intentAlt, 0) != null) {
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        return true;
    }

    public static boolean isRowBlank(int row, byte[] bitplanes) {
        int start = row * 48;
        int end = start + 48;
        // Rows outside the buffer count as not blank, so they are never chosen as cut points.
        if (start >= 0 && end <= bitplanes.length) {
            for (int i = start; i < end; i++) {
                if (bitplanes[i] != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static void resetConnection() {
        printerService = null;
        boolean wasBound = bound;
        bound = false;
        // Counting down before the replacement releases threads waiting on the old latch; later
        // waiters get the new one.
        connectedLatch.countDown();
        connectedLatch = new CountDownLatch(1);
        // Unbinds only when a bind had succeeded and a context was recorded, and ignores errors.
        if (wasBound) {
            try {
                Context context = appContext;
                if (context != null) {
                    context.unbindService(connection);
                }
            } catch (Exception e) {
            }
        }
    }

    public static String describeStatus(int status) {
        // 0 is ready, 1 is out of paper, 2 and 3 are a hot print head, 4 is busy, and any other
        // code gives an error message that includes the code.
        if (status != 0) {
            if (status != 1) {
                if (status != 2 && status != 3) {
                    if (status != 4) {
                        return Resolver.surround(status, "Impresora interna Q2i en error (c\u00f3digo ", ")");
                    }
                    return "Impresora Q2i ocupada procesando otro ticket";
                }
                return "Cabezal t\u00e9rmico caliente, espera unos segundos";
            }
            return "Impresora Q2i sin papel t\u00e9rmico 58mm";
        }
        return "Lista";
    }

    /**
     * Set by a successful bindPrinterService and cleared by resetConnection.
     */
    public static boolean bound = false;
    /**
     * One connection object is shared by every bind and unbind, so they all refer to the same
     * binding.
     */
    public static final PrinterServiceConnection connection = new PrinterServiceConnection();
}

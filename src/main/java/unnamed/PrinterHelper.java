/*
 * Turns a rendered ticket into printer output and routes it to one of three destinations: the
 * built-in Q2i print service, the built-in Sunmi service, or a bonded Bluetooth printer over
 * RFCOMM. The Q2i path turns the rendered bitmap into a packed 1-bit raster and sends it band by
 * band through the service. The Bluetooth path sends a byte stream of raster image commands built
 * ahead of time by buildRasterTicket. listPrinters supplies the choices, and sendViaBluetooth also
 * calls it to resolve a target address. Callers get a boxed Result object holding either the
 * printer name or an IllegalStateException.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;


public abstract class PrinterHelper {
   /**
    * Standard Serial Port Profile UUID, used for both the secure and the insecure RFCOMM socket
    * attempts.
    */
   public static final UUID sppUuid;
   /**
    * Monitor held for the whole of sendViaBluetooth, so only one Bluetooth connect-and-send runs
    * at a time.
    */
   public static final Object lock;
   /**
    * Lowercase substrings checked against each sanitized Bluetooth device name in listPrinters to
    * set the entry's internal flag.
    */
   public static final List internalPrinterKeywords;

   static {
      sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
      // Fails early if the device lacks the Windows-1252 charset.
      Charset.forName("windows-1252");
      lock = new Object();
      internalPrinterKeywords = Arrays.asList(new String[]{"iposprinter", "innerprinter", "", "", "pos", "printer", "", "bluetooth"});
   }

   // Packs the bitmap into 1-bit rows, setting a bit for every opaque dark pixel.
   public static byte[] toMonoBits(Bitmap bitmap) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // Rounds up to whole bytes, so width 384 gives 48 and width 385 gives 49; any padding bits
      // at the end of a row stay zero.
      int widthBytes = (width + 7) / 8;
      byte[] raster = new byte[widthBytes * height];
      int[] row = new int[width];

      for(int y = 0; y < height; ++y) {
         bitmap.getPixels(row, 0, width, 0, y, width, 1);
         int rowStart = y * widthBytes;

         for(int x = 0; x < width; ++x) {
            int px = row[x];
            // Pixels with alpha below 128 count as transparent and stay white whatever their
            // colour.
            int a = px >>> 24 & 255;
            if (a >= 128) {
               int r = px >>> 16 & 255;
               int g = px >>> 8 & 255;
               int b = px & 255;
               // The weights add up to 256, so the shift keeps luma in 0..255: pure white gives
               // 255 (no dot), and mid grey 128,128,128 gives 128, which is under 168 and prints a
               // dot.
               int luma = r * 77 + g * 150 + b * 29 >>> 8;
               int threshold = 168;
               if (luma < threshold) {
                  int column = x >>> 3;
                  // Most significant bit first: x=0 sets 0x80 in byte 0, and x=9 sets 0x40 in byte
                  // 1 of the row.
                  raster[column + rowStart] = (byte)(raster[column + rowStart] | 1 << 7 - (x & 7));
               }
            }
         }
      }

      return raster;
   }

   public static byte[] buildRasterTicket(TicketSpec spec, Context context) throws IOException, QrEncodeException {
      // The rendered bitmap is owned here and recycled in the outer finally, even when a slice
      // fails to encode.
      Bitmap bitmap = TicketRenderer.renderTicket(spec, context).bitmap;

      byte[] result;
      try {
         int height = bitmap.getHeight();
         // Only a capacity estimate; the stream grows if the ticket needs more.
         ByteArrayOutputStream baos = new ByteArrayOutputStream(height * 48 + 80);
         baos.write(new byte[]{});

         int sliceHeight;
         for(int y = 0; y < height; y += sliceHeight) {
            // Each command carries at most 256 rows, so a 600-row ticket becomes slices of 256,
            // 256 and 88 rows.
            sliceHeight = Math.min(256, height - y);
            Bitmap slice = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), sliceHeight);

            try {
               int widthBytes = (slice.getWidth() + 7) / 8;
               baos.write(buildRasterCommand(toMonoBits(slice), widthBytes, slice.getHeight()));
            } finally {
               // createBitmap can return the source itself when the slice covers all of it, and
               // recycling it then would free the bitmap still being read.
               if (slice != bitmap) {
                  slice.recycle();
               }
            }
         }

         baos.write(new byte[]{});
         result = baos.toByteArray();
      } finally {
         bitmap.recycle();
      }

      return result;
   }

   public static boolean hasBluetoothConnect(Context context) {
      // Before Android 12 (API S) BLUETOOTH_CONNECT is not a runtime permission, so the check only
      // runs on newer releases.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || CheckUtils.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Builds the printer choices in a fixed order: the Q2i service entry, then the Sunmi entry,
    * then sorted bonded Bluetooth devices. Listing the built-in services also starts binding them.
    * With no permission or the adapter off, only the service entries are returned.
    */
   public static ArrayList listPrinters(Context context) {
      ArrayList out = new ArrayList<>();
      if (PrinterConnection.isServiceAvailable(context)) {
         PrinterConnection.bindPrinterService(context);
         out.add(new KeyedEntry("Impresora Interna Q2i (58mm)", "aidl://iposprinter", true));
      }

      boolean sunmiAvailable = SunmiPrinter.isServiceAvailable(context);
      if (sunmiAvailable) {
         SunmiPrinter.bind(context);
         out.add(new KeyedEntry("Impresora Interna Sunmi (58mm)", "aidl://sunmi_woyou", true));
      }

      if (hasBluetoothConnect(context)) {
         Object systemService = context.getSystemService("bluetooth");
         BluetoothManager manager;
         if (systemService instanceof BluetoothManager) {
            manager = (BluetoothManager)systemService;
         } else {
            manager = null;
         }

         BluetoothAdapter adapter = null;
         if (manager != null) {
            adapter = manager.getAdapter();
         }

         if (adapter != null && adapter.isEnabled()) {
            Iterable bondedDevices = adapter.getBondedDevices();
            if (bondedDevices == null) {
               bondedDevices = Collections.emptyList();
            }

            ArrayList bonded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bondedDevices, 10));
            Iterator devices = bondedDevices.iterator();

            while(devices.hasNext()) {
               BluetoothDevice device = (BluetoothDevice)devices.next();
               String rawName = device.getName();
               // A device with a null name, or a name that sanitizes to empty, is shown as
               // "Impresora BT".
               if (rawName == null) {
                  rawName = "Impresora BT";
               }

               String clean = "Impresora BT";
               String sanitized = sanitizeDeviceName(rawName);
               if (sanitized.length() != 0) {
                  clean = sanitized;
               }

               String lower = clean.toLowerCase(Locale.US);
               boolean internal = false;
               if (!internalPrinterKeywords.isEmpty()) {
                  Iterator keywords = internalPrinterKeywords.iterator();
                  while(keywords.hasNext()) {
                     // Matching is a case-sensitive substring test on the already lowercased name,
                     // and the first keyword hit ends the scan.
                     if (StringsKt.contains(lower, (String)keywords.next(), false)) {
                        internal = true;
                        break;
                     }
                  }
               }

               String address = device.getAddress();
               if (address == null) {
                  address = "";
               }

               bonded.add(new KeyedEntry(clean, address, internal));
            }

            ArrayList filtered = new ArrayList<>();
            for(Object entry : bonded) {
               KeyedEntry printer = (KeyedEntry)entry;
               // Entries with an empty address are dropped, because sendViaBluetooth can only
               // connect by address.
               if (printer.address.length() > 0) {
                  // When the Sunmi service is present, a bonded device that
                  // SunmiPrinter.matchesSunmi recognises is skipped, since the AIDL entry above
                  // already covers it.
                  if (sunmiAvailable && SunmiPrinter.matchesSunmi(printer.address, printer.name)) {
                     continue;
                  }

                  filtered.add(entry);
               }
            }

            ChainedComparator order = new ChainedComparator(new KeyComparator(2));
            List sorted;
            // Lists of zero or one entry are copied without sorting; larger lists are sorted as an
            // array, which keeps equal entries in their bonded order.
            if (filtered.size() <= 1) {
               sorted = CollectionsKt.toMutableList(filtered);
            } else {
               Object[] items = filtered.toArray(new Object[0]);
               if (items.length > 1) {
                  Arrays.sort(items, order);
               }

               sorted = Arrays.asList(items);
            }

            out.addAll(sorted);
         }
      }

      return out;
   }

   /**
    * Returns a boxed Result holding the printer name on success. Every failure, including missing
    * permission, a disabled adapter, no bonded printer, or a connect or write error, becomes a
    * failure Result instead of a thrown exception.
    */
   public static Object sendViaBluetooth(Context context, String deviceAddress, byte[] rasterData) {
      synchronized(lock) {
         if (!hasBluetoothConnect(context)) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Permiso BLUETOOTH_CONNECT requerido")));
         }

         Object systemService = context.getSystemService("bluetooth");
         BluetoothManager manager;
         if (systemService instanceof BluetoothManager) {
            manager = (BluetoothManager)systemService;
         } else {
            manager = null;
         }

         BluetoothAdapter adapter;
         if (manager != null) {
            adapter = manager.getAdapter();
         } else {
            adapter = null;
         }

         if (adapter == null) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Bluetooth no disponible en este equipo")));
         }

         if (!adapter.isEnabled()) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Enciende Bluetooth para imprimir en 58mm")));
         }

         ArrayList printers = listPrinters(context);
         ArrayList candidates = new ArrayList<>();
         for(Object entry : printers) {
            String upper = ((KeyedEntry)entry).address.toUpperCase(Locale.US);
            // checkBluetoothAddress needs upper-case hex, hence the Locale.US upper-casing.
            if (BluetoothAdapter.checkBluetoothAddress(upper)) {
               candidates.add(entry);
            }
         }

         if (candidates.isEmpty()) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("No hay impresora 58mm vinculada en Bluetooth")));
         }

         KeyedEntry printer;
         // A blank or null address, or one that matches no bonded printer after trimming, falls
         // back to the first candidate in listPrinters' sorted order.
         if (deviceAddress != null && !StringsKt.isBlank(deviceAddress)) {
            printer = null;
            for(Object entry : candidates) {
               if (((KeyedEntry)entry).address.equalsIgnoreCase(StringsKt.trim(deviceAddress).toString())) {
                  printer = (KeyedEntry)entry;
                  break;
               }
            }

            if (printer == null) {
               printer = (KeyedEntry)CollectionsKt.first(candidates);
            }
         } else {
            printer = (KeyedEntry)CollectionsKt.first(candidates);
         }

         BluetoothDevice device = adapter.getRemoteDevice(printer.address);

         try {
            // Discovery slows RFCOMM connections on Android, so it is cancelled first; any error
            // from doing so is ignored.
            adapter.cancelDiscovery();
         } catch (Exception ignored) {
         }

         BluetoothSocket socket = null;
         try {
            Exception error;
            // Labelled block: a failure on both socket kinds jumps past the write loop with error
            // set, reaching the shared failure return.
            sending: {
               try {
                  BluetoothSocket secure = device.createRfcommSocketToServiceRecord(sppUuid);
                  try {
                     secure.connect();
                     socket = secure;
                  } catch (Exception e) {
                     try {
                        // A socket that failed to connect is closed before rethrowing, because the
                        // socket variable is still null and the outer finally would not close it.
                        secure.close();
                     } catch (Exception ignored) {
                     }
                     throw e;
                  }
               } catch (Exception secureError) {
                  // Falls back to an insecure RFCOMM socket when the secure one cannot connect.
                  try {
                     BluetoothSocket insecure = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                     try {
                        insecure.connect();
                        socket = insecure;
                     } catch (Exception e) {
                        try {
                           insecure.close();
                        } catch (Exception ignored) {
                        }
                        throw e;
                     }
                  } catch (Exception insecureError) {
                     error = insecureError;
                     break sending;
                  }
               }

               try {
                  OutputStream output = socket.getOutputStream();
                  int offset = 0;
                  while(offset < rasterData.length) {
                     // Sends in pieces of up to 1024 bytes with a 20 ms pause after each, so 2500
                     // bytes go out as 1024, 1024 and 452.
                     int chunk = Math.min(1024, rasterData.length - offset);
                     output.write(rasterData, offset, chunk);
                     output.flush();
                     offset += chunk;
                     Thread.sleep(20L);
                  }

                  // Pause before the finally block closes the socket, giving the last flushed
                  // bytes time to reach the printer.
                  Thread.sleep(150L);
                  return Result.constructor_impl(printer.name);
               } catch (Exception e) {
                  error = e;
               }
            }

            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Error enviando ticket a " + printer.name + ": " + error.getMessage())));
         } finally {
            if (socket != null) {
               try {
                  socket.close();
               } catch (Exception ignored) {
               }
            }
         }
      }
   }

   public static Object printTicket(Context context, String targetAddress, TicketSpec spec, byte[] rasterData) {
      String target;
      if (targetAddress != null) {
         target = StringsKt.trim(targetAddress).toString();
      } else {
         target = null;
      }

      if (target == null) {
         target = "";
      }

      boolean internalAvailable = PrinterConnection.isServiceAvailable(context);
      if (!target.equalsIgnoreCase("aidl://iposprinter") && (target.length() != 0 || !internalAvailable)) {
         boolean sunmiAvailable = SunmiPrinter.isServiceAvailable(context);
         if (target.equalsIgnoreCase("aidl://sunmi_woyou") || sunmiAvailable && (target.length() == 0 || SunmiPrinter.matchesSunmi(target, null))) {
            return SunmiPrinter.printSunmi(spec, context);
         }

         return sendViaBluetooth(context, target.length() != 0 ? target : null, rasterData);
      }

      // Holding serviceLock across the whole job keeps two Q2i print jobs from interleaving their
      // bands.
      synchronized(PrinterConnection.serviceLock) {
         IPosPrinterService service = PrinterConnection.printerService;
         if (service == null && PrinterConnection.bindPrinterService(context)) {
            CountDownLatch latch;
            synchronized(PrinterConnection.contextLock) {
               // The latch is read under contextLock, and the method waits at most 1800 ms for the
               // service connection. Whether that wait succeeded is judged only by printerService
               // being non-null afterwards.
               latch = PrinterConnection.connectedLatch;
            }

            try {
               latch.await(1800L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
               // Restores the interrupt flag so callers can still see it; the method then goes on
               // with whatever service state exists.
               Thread.currentThread().interrupt();
            }

            service = PrinterConnection.printerService;
         }

         if (service == null) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("No se pudo conectar al servicio interno de impresora Q2i")));
         }

         try {
            int status = service.getPrinterStatus();
            int retries = 0;

            // Status 4 means busy; wait for the printer to settle.
            while(status == 4 && retries < 12) {
               Thread.sleep(200L);
               status = service.getPrinterStatus();
               ++retries;
            }

            if (status != 0) {
               return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException(PrinterConnection.describeStatus(status))));
            }

            ResultCallback settingsCallback = new ResultCallback();
            ResultFuture initFut = new ResultFuture();
            service.printerInit(initFut);
            // Only the init is awaited. The depth and alignment calls share one callback that is
            // never waited on.
            initFut.awaitResult(1500L);
            service.setPrinterPrintDepth(7, settingsCallback);
            service.setPrinterPrintAlignment(0, settingsCallback);
            RenderedTicket render = TicketRenderer.renderTicket(spec, context);
            Bitmap bitmap = render.bitmap;

            try {
               byte[] raster = toMonoBits(bitmap);
               int height = bitmap.getHeight();
               // Only non-empty QR and footer sections are passed on, and splitIntoStrips uses
               // them to decide the band boundaries.
               List sections = Arrays.asList(new RenderSection[]{render.qrSection, render.footerSection});
               ArrayList nonEmpty = new ArrayList<>();
               for(Object section : sections) {
                  if (!((RenderSection)section).isEmpty()) {
                     nonEmpty.add(section);
                  }
               }

               Iterator bands = PrinterConnection.splitIntoStrips(raster, height, nonEmpty).iterator();
               while(bands.hasNext()) {
                  PrintBand band = (PrintBand)bands.next();
                  // Byte offsets use 48 bytes per row, which assumes the rendered bitmap is 384
                  // pixels wide, the same width the bitmap fallback below slices.
                  int startByte = band.startRow * 48;
                  int endByte = band.byteLength + startByte;
                  CheckUtils.checkRange(endByte, raster.length);
                  byte[] chunk = Arrays.copyOfRange(raster, startByte, endByte);
                  ResultFuture rawFut = new ResultFuture();
                  boolean rawAccepted = false;

                  try {
                     service.printRawData(chunk, rawFut);
                     // Any result other than Boolean.FALSE, null included, counts as accepted. An
                     // exception leaves rawAccepted false, which leads to the bitmap fallback.
                     rawAccepted = !Objects.equals(rawFut.awaitResult(4000L), Boolean.FALSE);
                  } catch (Throwable e) {
                     // Any failure here falls back to bitmap printing below.
                  }

                  if (!rawAccepted) {
                     // The fallback re-slices the same rows from the source bitmap, so the band
                     // prints even when the raw-data call is refused.
                     Bitmap slice = Bitmap.createBitmap(bitmap, 0, band.startRow, 384, band.rowCount);

                     try {
                        ResultFuture bmpFut = new ResultFuture();
                        service.printBitmap(0, 16, slice, bmpFut);
                        if (Objects.equals(bmpFut.awaitResult(4000L), Boolean.FALSE)) {
                           return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("La impresora Q2i rechaz\u00f3 el bloque gr\u00e1fico 58mm")));
                        }
                     } finally {
                        if (slice != bitmap) {
                           slice.recycle();
                        }
                     }
                  }

                  ResultFuture performFut = new ResultFuture();
                  // Each band is printed and fed separately, so a failure stops the job after the
                  // bands already printed.
                  service.printerPerformPrint(band.feedLines, performFut);
                  Boolean performed = performFut.awaitResult(6000L);
                  if (Objects.equals(performed, Boolean.FALSE)) {
                     int failStatus = service.getPrinterStatus();
                     String msg;
                     // When the status is ready or busy, the refusal has no specific cause, so a
                     // generic paper-roll message is shown instead of describeStatus.
                     if (failStatus != 0 && failStatus != 4) {
                        msg = PrinterConnection.describeStatus(failStatus);
                     } else {
                        msg = "La impresora Q2i rechaz\u00f3 la impresi\u00f3n (verifica el rollo 58mm)";
                     }

                     return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException(msg)));
                  }

                  int rowStatus = service.getPrinterStatus();
                  // Polls every 35 ms for at most about 2.5 s while the printer reports busy,
                  // before the next band is sent.
                  for(long waited = 0L; rowStatus == 4 && waited < 2500L; waited += 35L, rowStatus = service.getPrinterStatus()) {
                     Thread.sleep(35L);
                  }

                  if (rowStatus != 0 && rowStatus != 4) {
                     return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException(PrinterConnection.describeStatus(rowStatus))));
                  }

                  // A perform call that never answered is treated as a failure when the printer
                  // has still not returned to ready.
                  if (performed == null && rowStatus != 0) {
                     return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException(PrinterConnection.describeStatus(rowStatus))));
                  }
               }

               return Result.constructor_impl("Impresora Interna Q2i (58mm)");
            } finally {
               // Recycled on every exit from the band loop, early failure returns included.
               bitmap.recycle();
            }
         } catch (RemoteException e) {
            // A RemoteException means the service binder is no longer usable, so the connection is
            // reset and the user is asked to retry.
            synchronized(PrinterConnection.contextLock) {
               PrinterConnection.resetConnection();
            }

            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Servicio de impresora Q2i reinici\u00e1ndose, intenta imprimir de nuevo")));
         } catch (Exception e) {
            String message = e.getMessage();
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Error en impresora interna Q2i: " + (message == null ? "fallo desconocido" : message))));
         }
      }
   }

   /**
    * Turns each whitespace character into a space, keeps only printable ASCII and U+00A0..U+00FF,
    * and shrinks every run of two or more spaces to exactly two. For example, "a\tb" gives "a b",
    * "a     b" gives "a  b", and a character such as U+20AC is dropped.
    */
   public static String sanitizeReceiptText(String value) {
      String normalized = Pattern.compile("\\s").matcher(value).replaceAll(" ");
      StringBuilder sanitized = new StringBuilder(normalized.length());
      int length = normalized.length();

      for(int i = 0; i < length; ++i) {
         char ch = normalized.charAt(i);
         if (' ' <= ch && ch < '\u007f' || '\u00a0' <= ch && ch < '\u0100') {
            sanitized.append(ch);
         }
      }

      String collapsed = Pattern.compile(" {2,}").matcher(sanitized.toString()).replaceAll("  ");
      return StringsKt.trim(collapsed).toString();
   }

   /**
    * Keeps the same character ranges as sanitizeReceiptText, but turns tab, CR and LF into spaces
    * and collapses whitespace runs to a single space. The default \s does not match U+00A0, so a
    * non-breaking space stays. An all-unprintable name gives an empty string, which listPrinters
    * replaces with its fallback name.
    */
   public static String sanitizeDeviceName(String value) {
      StringBuilder normalized = new StringBuilder(value.length());
      int length = value.length();

      for(int i = 0; i < length; ++i) {
         char ch = value.charAt(i);
         if (' ' <= ch && ch < '\u007f' || '\u00a0' <= ch && ch < '\u0100') {
            normalized.append(ch);
         } else if (ch == '\t' || ch == '\n' || ch == '\r') {
            normalized.append(' ');
         }
      }

      String spaced = Pattern.compile("\\s+").matcher(normalized.toString()).replaceAll(" ");
      return StringsKt.trim(spaced).toString();
   }

   // Wraps the bit plane in a GS v 0 raster image command.
   public static byte[] buildRasterCommand(byte[] raster, int widthBytes, int heightDots) throws IOException {
      // A mismatch would make the header describe a different image than the data that follows, so
      // it is rejected up front.
      if (raster.length != widthBytes * heightDots) {
         String message = "Raster bitplane size (" + raster.length + ") != widthBytes*heightDots (" + widthBytes * heightDots + ")";
         throw new IllegalArgumentException(message);
      } else {
         ByteArrayOutputStream out = new ByteArrayOutputStream(raster.length + 8);
         out.write(29);
         out.write(118);
         out.write(48);
         // After the command bytes comes a mode byte of 0, then width in bytes and height in dots,
         // each as two bytes low-order first. For example, 48 bytes wide and 256 dots high gives
         // 48, 0, 0, 1.
         out.write(0);
         out.write(widthBytes & 255);
         out.write(widthBytes >> 8 & 255);
         out.write(heightDots & 255);
         out.write(heightDots >> 8 & 255);
         out.write(raster);
         return out.toByteArray();
      }
   }
}

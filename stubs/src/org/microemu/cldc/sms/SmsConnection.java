/*
 * Part of the SMS stand-in (see Connection): a JSR-120 MessageConnection on two folders.
 *
 * Inbox (system property sms.inbox, default sms/inbox): a server connection ("sms://:PORT") polls
 * the folder every 500 ms. Each regular file there is one incoming SMS, whatever the port; files whose
 * names start with '.' or end with ".tmp" are skipped (write under such a name, then rename). The
 * first line is the sender's address ("+15550001111" or "sms://+15550001111"; "sms://" is added
 * when missing). The rest is the message: UTF-8 text (one trailing newline dropped), or, if the file
 * name ends with ".bin", raw bytes for a BinaryMessage. The file is deleted once read; the message is
 * queued for receive() and the MessageListener is notified.
 *
 * Outbox (system property sms.outbox, default sms/outbox): send() writes one file per message,
 * named yyyyMMdd-HHmmss-SSS-N.txt (".bin" for binary messages), written under a ".tmp" name first.
 * First line: the destination address as the app gave it (e.g. "sms://+15550001111"); then the UTF-8
 * text, or the raw bytes.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection, Runnable {
   public static final String INBOX_PROPERTY = "sms.inbox";
   public static final String OUTBOX_PROPERTY = "sms.outbox";

   private static int sent;

   private final String url;
   private final boolean server;
   private final LinkedList<Message> queue = new LinkedList<>();
   private MessageListener listener;
   private boolean closed;
   private Thread poller;

   SmsConnection(String name) {
      String s = name.startsWith("sms:") ? name.substring(4) : name;
      if (s.startsWith("//")) s = s.substring(2);
      url = "sms://" + s;
      server = s.startsWith(":");
      if (server) {
         poller = new Thread(this, "sms-inbox");
         poller.setDaemon(true);
         poller.start();
      }
   }

   static Path folder(String property, String dflt) throws IOException {
      Path p = Paths.get(System.getProperty(property, dflt));
      Files.createDirectories(p);
      return p;
   }

   public Message newMessage(String type) {
      return newMessage(type, server ? null : url);
   }

   public Message newMessage(String type, String address) {
      if (TEXT_MESSAGE.equals(type)) return new SmsMessage.Text(address, null);
      if (BINARY_MESSAGE.equals(type)) return new SmsMessage.Binary(address, null);
      throw new IllegalArgumentException("message type " + type);
   }

   public void send(Message msg) throws IOException, InterruptedIOException {
      if (closed) throw new IOException("connection closed");
      if (msg == null) throw new NullPointerException();
      if (msg.getAddress() == null) throw new IllegalArgumentException("no address");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write((msg.getAddress() + "\n").getBytes(StandardCharsets.UTF_8));
      boolean binary = msg instanceof BinaryMessage;
      if (binary) {
         byte[] data = ((BinaryMessage) msg).getPayloadData();
         if (data != null) out.write(data);
      } else {
         String text = ((TextMessage) msg).getPayloadText();
         if (text != null) out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      int n;
      synchronized (SmsConnection.class) {
         n = ++sent;
      }
      Path dir = folder(OUTBOX_PROPERTY, "sms/outbox");
      String base = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + n + (binary ? ".bin" : ".txt");
      Path tmp = dir.resolve("." + base + ".tmp");
      Files.write(tmp, out.toByteArray());
      Files.move(tmp, dir.resolve(base), StandardCopyOption.ATOMIC_MOVE);
   }

   public Message receive() throws IOException, InterruptedIOException {
      if (!server) throw new IOException("receive on a client connection " + url);
      synchronized (queue) {
         while (queue.isEmpty()) {
            if (closed) throw new IOException("connection closed");
            try {
               queue.wait();
            } catch (InterruptedException e) {
               throw new InterruptedIOException();
            }
         }
         return queue.removeFirst();
      }
   }

   public void setMessageListener(MessageListener l) throws IOException {
      if (closed) throw new IOException("connection closed");
      if (!server) throw new IOException("listener on a client connection " + url);
      listener = l;
   }

   public void close() throws IOException {
      closed = true;
      if (poller != null) poller.interrupt();
      synchronized (queue) {
         queue.notifyAll();
      }
   }

   /** Polls the inbox folder. */
   public void run() {
      try {
         while (!closed) {
            for (Path f : inboxFiles()) {
               Message m = read(f);
               if (m == null) continue;
               synchronized (queue) {
                  queue.add(m);
                  queue.notifyAll();
               }
               MessageListener l = listener;
               if (l != null) l.notifyIncomingMessage(this);
            }
            Thread.sleep(500);
         }
      } catch (InterruptedException e) {
      } catch (IOException e) {
         System.err.println("sms stand-in: inbox: " + e);
      }
   }

   private List<Path> inboxFiles() throws IOException {
      List<Path> files = new ArrayList<>();
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder(INBOX_PROPERTY, "sms/inbox"))) {
         for (Path f : ds) {
            String n = f.getFileName().toString();
            if (!n.startsWith(".") && !n.endsWith(".tmp") && Files.isRegularFile(f)) files.add(f);
         }
      }
      Collections.sort(files);
      return files;
   }

   /** Reads and deletes one inbox file; null if another reader took it first. */
   private static Message read(Path f) throws IOException {
      byte[] all;
      try {
         all = Files.readAllBytes(f);
         Files.delete(f);
      } catch (NoSuchFileException e) {
         return null;
      }
      int nl = 0;
      while (nl < all.length && all[nl] != '\n') nl++;
      String address = new String(all, 0, nl, StandardCharsets.UTF_8).trim();
      if (!address.startsWith("sms://")) address = "sms://" + address;
      int start = Math.min(nl + 1, all.length);
      byte[] body = new byte[all.length - start];
      System.arraycopy(all, start, body, 0, body.length);
      if (f.getFileName().toString().endsWith(".bin")) return new SmsMessage.Binary(address, body);
      String text = new String(body, StandardCharsets.UTF_8);
      if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
      if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
      return new SmsMessage.Text(address, text);
   }
}

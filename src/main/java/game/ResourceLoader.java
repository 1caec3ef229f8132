/*
 * Reads bundled files from the /x/ resource folder, images via the platform image factory and
 * other files as byte arrays; a lazily created shared instance supplies the class used for
 * resource lookup.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static ResourceLoader instance;

   public static ResourceLoader getInstance() {
      if (instance == null) {
         instance = new ResourceLoader();
      }

      return instance;
   }

   /**
    * Prints the stack trace and returns null when the image cannot be read.
    */
   public static Image loadImage(String name) {
      try {
         return Image.createImage("/x/" + name);
      } catch (IOException exception) {
         exception.printStackTrace();
         return null;
      }
   }

   public final byte[] loadBytes(String name) {
      try {
         // A missing resource ends in the catch below, which logs and returns null.
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/x/" + name));
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[100];

         int read;
         // Each pass copies only the bytes actually read, which may be fewer than 100.
         while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }
         input.close();

         return output.toByteArray();
      } catch (Exception exception) {
         System.out.println("Err loading " + name + ": " + exception.getMessage());
         return null;
      }
   }
}

package unique.packagename.dialer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Downloads a maintenance XML file over HTTPS and reports the text of its first message element to
 * the listener.
 */
public class MaintenanceMessageChecker {
   private final static String MAINTENANCE_URI = "https://www.maintenance.example/images/msg.xml";
   private final static String MESSAGE_TAG = "message";

   IMaintenanceMessageChecker mChecker;

   public interface IMaintenanceMessageChecker {
      // Called when a new message from the server is available.
      public void onNewMessage(String message);
   }

   public MaintenanceMessageChecker(IMaintenanceMessageChecker checker) {
      this.mChecker = checker;
   }

   // Fetches the maintenance message file from the server and passes
   // the first message element to IMaintenanceMessageChecker.onNewMessage().
   public void checkForMessages() {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // These settings turn off entity expansion, external entities, external DTD loading and
      // XInclude where the parser supports them, so only the fetched document itself is parsed.
      dbf.setExpandEntityReferences(false);

      DocumentBuilder db;
      try {
         try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
         } catch (ParserConfigurationException ignored) {
            // A parser that doesn't know these features, such as Android's, is used as it is.
         }
         db = dbf.newDocumentBuilder();
         Document doc;
         try {
            // This is a blocking network read. Android rejects network access on the main thread,
            // so call checkForMessages from a worker thread.
            doc = db.parse(new URL(MAINTENANCE_URI).openStream());
            // If there is no message element, item(0) is null and the next line throws. The
            // general catch absorbs that, and the listener is not called. Every failure is only
            // printed.
            Node messageNode = doc.getElementsByTagName(MESSAGE_TAG).item(0);
            String message = messageNode.getTextContent();
            mChecker.onNewMessage(message);
         } catch (MalformedURLException e) {
            e.printStackTrace();
         } catch (SAXException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (ParserConfigurationException e) {
         e.printStackTrace();
      }
   }
}

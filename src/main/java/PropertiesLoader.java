import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** Class responsible for loading language content
 *  from a properties file.
 *  It parses the input and returns appropriate properties
 *  to application's views.
 */
public class PropertiesLoader {
  private final int bufferSize = 10000; // internal buffer size
  private String content; // properties file contents
  private String path; // path to properties in project
  private boolean loaded = false; // loaded content state
  private String[][] table = new String[100][2]; // loaded content
  private int count = 0; // number of parsed properties

  /* Constructor. Loads specified properties and keeps
   * references to parse data both as plain text and
   * in array format. */
  public PropertiesLoader(String language) {
    path = new StringBuffer().append("/").append(language)
                             .append(".properties")
                             .toString();
    readFile();
    parse();
  }
  
  /* Helper method for loading the entire properties file. */
  private void readFile() {
    // The file must not exceed bufferSize bytes after carriage returns are dropped, or the array
    // index throws.
    byte[] array = new byte[bufferSize];
    InputStream stream = null;
    int offset = 0, b;
    try {
      stream = getClass().getResourceAsStream(path);
      if (null == stream) {
        throw new IllegalArgumentException("Can't find file \"" +
                                           path + "\"");
      }
      while ((b = stream.read()) != -1) {
        if (b == '\r') {
          continue; // Removing CR.
        }
        array[offset++] = (byte) b;
      }
      // loaded is set only on a successful UTF-8 decode, so the fallback decode and a read error
      // leave it false.
      content = new String(array, 0, offset, "UTF-8");
      loaded = true;
    } catch (UnsupportedEncodingException ue) {
      // Falls back to the platform's default encoding.
      content = new String(array, 0, offset);
    } catch (IOException ie) { /* Can't read in chosen language. */
    } finally {
      if (null != stream) {
        try {
          stream.close();
        } catch (IOException ie) { /* Nothing is left to read. */ }
      }
    }
  }
  
  /* Abstraction for parsing a properties file. */
  private void parse() {
    // A failed first read is retried once here. If content is still null after that, the next line
    // throws.
    if (!loaded) {
      readFile();
    }
    StringBuffer buffer = new StringBuffer(content);
    StringBuffer line = new StringBuffer();
    char current = 0;
    for (int i = 0; i < content.length(); ++i) {
      current = buffer.charAt(i);
      if (current != '\n') {
        if (current == '\\' && buffer.charAt(i + 1) == 'u') {
          char[] code = new char[4];
          buffer.getChars(i + 2, i + 2 + 4, code, 0);
          current = (char) Integer.parseInt(new String(code), 16);
          i += 5; // 1 for '\\', 1 for 'u' and 4 for digits.
        }
        line.append(current);
      }
      // The last character also flushes the line, so a file without a trailing newline keeps its
      // final entry.
      if (current == '\n' || i == content.length() - 1) {
        if (line.length() > 0) {
          parseLine(line.toString());
          line.delete(0, line.length());
        }
      }
    }
  }
  
  /* Helper method storing the key and value of one line;
   * lines containing '#' are skipped. */
  private void parseLine(String line) {
    // The whole line is skipped if '#' appears anywhere in it, including inside a value.
    if (line.indexOf('#') != -1) {
      return;
    }
    int position = 0;
    if ((position = line.indexOf('=')) != -1) {
      // At most 100 entries fit in the table; the 101st entry throws
      // ArrayIndexOutOfBoundsException.
      table[count][0] = line.substring(0, position);
      table[count][1] = line.substring(position + 1, line.length());
      count++;
    } else {
      throw new IllegalArgumentException("Can't find '='");
    }
  }
  
  /* Translation from code to entry of properties file. */
  public String getValue(String key) {
    // An unknown key gives an empty string, never null.
    String result = "";
    for (int i = 0; i < count; ++i) {
      if (table[i][0].equals(key)) {
        result = table[i][1];
        // Note: this loop returns the LAST occurrence
        //       of specified key.
      }
    }
    return result;
  }
  
  /* Obtains key in resource file by value in current properties file. */
  public String getKey(String value) {
    String result = "";
    for (int i = 0; i < count; ++i) {
      if (table[i][1].equals(value)) {
        result = table[i][0];
        break; // First occurrence of value is used.
      }
    }
    return result;
  }
  
  /* Getter for all keys. */
  public String[] getKeys() {
    String[] result = new String[count];
    for (int i = 0; i < count; ++i) {
      result[i] = table[i][0];
    }
    return result;
  }
  
  /* Getter for all values. */
  public String[] getValues() {
    String[] result = new String[count];
    for (int i = 0; i < count; ++i) {
      result[i] = table[i][1];
    }
    return result;
  }
}

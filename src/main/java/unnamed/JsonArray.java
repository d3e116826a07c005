/*
 * Holds an ordered list of values in a Vector. The list can be parsed from JsonTokener input,
 * built with add, and written back out as bracketed, comma-joined text through JsonWriter.
 */
package unnamed;

import java.util.Vector;

public class JsonArray {
   private Vector items;

   public JsonArray() {
      this.items = new Vector();
   }

   /**
    * The parser accepts an empty array, a trailing separator before ']' and ';' as a separator. A
    * missing value, as in "[1,,2]", is stored as null.
    */
   public JsonArray(JsonTokener x) throws WrappedException {
      this();
      if (x.nextClean() != '[') {
         throw x.syntaxError("A JSONArray text must start with '['");
      } else {
         if (x.nextClean() != ']') {
            x.back();

            while(true) {
               if (x.nextClean() == ',') {
                  x.back();
                  this.items.addElement(null);
               } else {
                  x.back();
                  this.items.addElement(x.nextValue());
               }

               switch(x.nextClean()) {
               case ',':
               case ';':
                  if (x.nextClean() == ']') {
                     return;
                  }

                  x.back();
                  break;
               case ']':
                  return;
               default:
                  throw x.syntaxError("Expected a ',' or ']'");
               }
            }
         }
      }
   }

   public int size() {
      return this.items.size();
   }

   public JsonArray add(Object value) {
      this.items.addElement(value);
      return this;
   }

   /**
    * Throws when the index is out of range or the stored value is null.
    */
   public Object get(int index) throws WrappedException {
      Object o = this.opt(index);
      if (o == null) {
         throw new WrappedException("JSONArray[" + index + "] not found.");
      } else {
         return o;
      }
   }

   public String join(String separator) throws WrappedException {
      int len = this.size();
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < len; ++i) {
         if (i > 0) {
            sb.append(separator);
         }

         // Each element is rendered by JsonWriter.valueToString, so a value it can't render makes
         // join throw.
         sb.append(JsonWriter.valueToString(this.items.elementAt(i)));
      }

      return sb.toString();
   }

   public Object opt(int index) {
      return index >= 0 && index < this.size() ? this.items.elementAt(index) : null;
   }

   @Override
   public String toString() {
      String result = null;

      try {
         result = "[" + this.join(",") + "]";
      } catch (Exception e) {
      }

      return result;
   }
}

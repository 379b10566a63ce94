package com.valbevan.fusionreactor.plugin.internal;

import java.io.StringWriter;

/**
 * Text written as a string, which append(json) reaches, goes through the single-char write and is
 * indented there.
 */
public class JSonPrettyStringWriter extends StringWriter {
   private static final int NUMBER_OF_SPACES_TO_INDENT = 4;
   private final String indentString;
   private int indent = 0;
   private boolean inString = false;
   private boolean escaped = false;

   public JSonPrettyStringWriter() {
      // Produces four spaces, one unit per nesting level.
      this.indentString = " ".repeat(NUMBER_OF_SPACES_TO_INDENT);
   }

   @Override
   public void write(String str) {
      str.chars().forEach(this::write);
   }

   // breaks lines and indents around brackets, braces and commas outside string literals
   @Override
   public void write(int c) {
      if (this.inString || (char)c == '"') {
         // a quote opens or closes a string literal unless a backslash escapes it
         super.write(c);
         this.inString = !this.inString || this.escaped || (char)c != '"';
         this.escaped = this.inString && !this.escaped && (char)c == '\\';
      } else if ((char)c != '[' && (char)c != '{') {
         if ((char)c == ',') {
            super.write(c);
            super.write('\n');
            this.writeIndentation();
         } else if ((char)c != ']' && (char)c != '}') {
            super.write(c);
         } else {
            // The newline and the decremented indent come before the closing bracket so it lines
            // up with its opener; unbalanced input can drive indent below zero, which then writes
            // no indentation.
            super.write('\n');
            --this.indent;
            this.writeIndentation();
            super.write(c);
         }
      } else {
         super.write(c);
         super.write('\n');
         ++this.indent;
         this.writeIndentation();
      }

   }

   private void writeIndentation() {
      for(int i = 0; i < this.indent; ++i) {
         super.write(this.indentString);
      }

   }
}

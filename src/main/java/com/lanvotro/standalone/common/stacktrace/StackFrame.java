package com.lanvotro.standalone.common.stacktrace;

/**
 * An implementation of <code>FrameInfo </code> that can be built from parsed trace text.
 */
public class StackFrame implements FrameInfo {
  /**
   * The fully qualified name of the frame's class.
   */
  private String className;

  /**
   * The name of the frame's method.
   */
  private String methodName;

  /**
   * The file containing the method's source code
   */
  private String fileName;

  /**
   * The line number in the source file.
   */
  private int lineNumber;

  /**
   * Creates a new <code>StackFrame</code> instance with the given info.
   * @param className
   *            the fully qualified name of the frame's class
   * @param methodName
   *            the name of the frame's method
   */
  public StackFrame(String className, String methodName, String fileName,
      int lineNumber) {

    this.className = className;
    this.methodName = methodName;
    this.fileName = fileName;
    this.lineNumber = lineNumber;
  }

  /**
   * Returns the className value.
   */
  public String getClassName() {
    return className;
  }

  /**
   * Returns the methodName value.
   */
  public String getMethodName() {
    return methodName;
  }

  /**
   * Returns the fileName value.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Returns the lineNumber value.
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Returns the location of the source code in this frame, formatted as 
   * <code>filename:lineNumber</code> without whitespace, or just the file
   * name when the line number is negative. Returns an empty 
   * string if no source location was determined.
   * @return String string showing source location
   */
  public String getLocation() {
    if (getFileName().length() == 0) return "";
    int line = getLineNumber();
    if (line < 0) return getFileName();

    return getFileName() + ':' + line;
  }
  

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((className == null) ? 0 : className.hashCode());
    result = prime * result + lineNumber;
    result = prime * result
        + ((methodName == null) ? 0 : methodName.hashCode());
    result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
    return result;
  }
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final StackFrame other = (StackFrame) obj;
    if (className == null) {
      if (other.className != null)
        return false;
    } else if (!className.equals(other.className))
      return false;
    if (lineNumber != other.lineNumber)
      return false;
    if (methodName == null) {
      if (other.methodName != null)
        return false;
    } else if (!methodName.equals(other.methodName))
      return false;
    if (fileName == null) {
      if (other.fileName != null)
        return false;
    } else if (!fileName.equals(other.fileName))
      return false;
    return true;
  }

  public String toString() {
    return strings[1] + getClassName() + strings[0]
        + getMethodName() + strings[2] + getLocation();
  }
  
  private static String[] strings = new String[] { /*  0 */".",
      /*  1 */"at ", /*  2 */" ", };

  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) destChars[0]^=0x26;
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x56;break;
        case 1:
          mask=(char)0x61;break;
        case 2:
          mask=(char)0x30;break;
        case 3:
          mask=(char)0x35;break;
        default:
          mask=(char)0x26;break;
        
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }

}

package com.lanvotro.standalone.coverage;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeName;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.Counter;
import com.lanvotro.standalone.security.AgPolicy;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains coverage data for a class.
 */
public class ClassCoverage implements NoObfuscation
{
  protected String className = UNKNOWN;
  /**
   * Indicates if this coverage data was saved in washer mode.
   * This is true for past versions we know nothing about, too.
   */
  private boolean washerMode;
  protected String sourceFile = UNKNOWN;
  protected long originalChecksum;
  protected String instrClassName = UNKNOWN;
  protected long originalTimeStamp;
  // XOR keys used by unscramble; declared before the first scrambled constant
  private static final int[] KEYS = { 14, 38, 46, 125, 121 };
  protected static final String UNKNOWN = "<unknown>";
  private ArrayList points = new ArrayList();
  private List methodNames = new ArrayList();
  private List methodPrivates = new ArrayList();

  public static final String COVERAGE_EXTENSION = ".acov";
  // version written by write(DataOutput)
  // 1. original timestamp
  // 2. method private flags
  // 4. washer mode flag
  public static final int CURRENT_FILE_VERSION = 4;

  private List filteredPoints;

  /**
   * Base directory of the coverage data file.
   */
  private final File coverageDir;

  /**
   * This contains the full path of the coverage data file.
   */
  private final File coverageFile;

  /**
   * Creates a new ClassCoverage with no coverage points and no methods.
   * @param className name of class this coverage is for, which cannot be null
   * @param coverageDir base directory of the coverage data file
   */
  public ClassCoverage(String className, File coverageDir) {
    if (className == null) {
      throw new NullPointerException();
    }

    this.className = className;
    this.coverageDir = coverageDir;
    String path = className.replace('.', File.separatorChar) + COVERAGE_EXTENSION;
    this.coverageFile = new File(coverageDir, path);
  }

  public String getClassName() {
    return className;
  }

  /**
   * Returns the file where the instrumented class is / would be located,
   * below the given base directory of instrumented classes, following the
   * package path of this class.
   *
   * @param instrDir base dir to build the fully qualified class file name
   */
  public File locateInstrClassFile(File instrDir) {
    String path =
      className.replace('.', File.separatorChar)
      + _decodeStrings[1];
    return new File(instrDir, path);
  }

  /**
   * @return location of the coverage file
   */
  public File locateCoverageFile() {
    return coverageFile;
  }

  /**
   * Returns true if the coverage data represented by this object is up-to-date.
   * The following conditions must be met
   * for the coverage data to be considered up-to-date:
   * <ul>
   * <li>coverage file exists
   * <li>neither the instrumented class file nor the second file exists, or
   * <li>the second file (if it exists, otherwise the instrumented class file)
   * was not changed after the coverage file was last modified
   * </ul>
   * @param instrDir base dir of the instrumented classes
   * @param instrJar file checked in place of the instrumented class file if it exists
   */
  public boolean isUpToDate(File instrDir, File instrJar) {
    File instrClassFile = locateInstrClassFile(instrDir);
    File coverageDataFile = locateCoverageFile();

    if (!coverageDataFile.exists()) {
      // data file doesn't exist
      return false;
    } else if (!instrClassFile.exists() && !instrJar.exists()) {
      // nothing to compare against
      return true;
    } else if (instrJar.exists()) {
      // if the second file exists, only check that, not the class file itself
      return instrJar.lastModified()  <= coverageDataFile.lastModified();
    } else {
      return instrClassFile.lastModified() <= coverageDataFile.lastModified();
    }
  }

  /**
   * Deletes data files associated with this class coverage
   */
  public void deleteAllDataFiles()
  {
    locateCoverageFile().delete();
    locateInstrClassFile(CoverageManager.getInstrumentedClassDir()).delete();
  }

  public void setSourceFile(String sourceFile) {
    if (sourceFile != null
      && !_decodeStrings[0].equals(sourceFile))
    {
      this.sourceFile = sourceFile;
    }
    else
    {
      this.sourceFile = UNKNOWN;
    }
  }

  public long getOriginalChecksum() {
    return originalChecksum;
  }

  public void setOriginalChecksum(long originalChecksum) {
    this.originalChecksum = originalChecksum;
  }

  public String getInstrClassName() {
    return instrClassName;
  }

  public void setInstrClassName(String instrClassName) {
    this.instrClassName = instrClassName;
  }

  public boolean wasSavedByWasher() {
    return this.washerMode;
  }


  /**
   * Reads coverage data from the file returned by locateCoverageFile.
   * Note that this is mostly similar to the read(DataInput) method, except
   * in this case, the data input is automatically opened and closed.
   * @throws IOException if the file could not be read
   */
  public void read() throws IOException {
    File file = locateCoverageFile();
    DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      read(dis);
    } finally {
      dis.close();
    }

    if (file.lastModified() < CoverageManager.getLastModified(coverageDir)) {
      // Data older than the coverage directory's last change is from a previous run.
      clearReached();
    }
  }

  /**
   * Writes the coverage to file.
   * @throws IOException if there was any problem writing the file
   */
  public void write() throws IOException {
    try {
      AgPolicy.doPrivilegedAction(new CoverageFileWriter(this));
    } catch (Exception e) {
      if (e instanceof IOException) {
        throw (IOException) e;
      } else if (e instanceof PrivilegedActionException) {
        throw (IOException)e.getCause();
      } else {
        LoggingConfig.getLogger(_decodeStrings[8]).log(CustomLevel.WARNING, _decodeStrings[9], e);
      }
    }
  }

  /**
   * Changes a file extension.
   */
  public static File replaceExtension(File file, String newExt) {
    return new File(replaceExtension(file.toString(), newExt));
  }

  /**
   * @param name file name or path. For example, "myjars/bea.jar".
   * @param newExt new extension, starting with a dot
   * @return the given name without the extension, plus the new extension
   */
  public static String replaceExtension(String name, String newExt) {
    int idot = name.lastIndexOf('.');

    int islash = name.lastIndexOf('/');
    int iwslash = name.lastIndexOf(File.separatorChar);

    String base;
    if (idot <= Math.max(islash, iwslash)) {
      // no dot, or dot on directory, not file, so just tack on the extension
      base = name;
    } else {
      base = name.substring(0, idot);
    }
    return base + newExt;
  }

  /**
   * Adds a coverage point. Its method must already have been added.
   * @param data the point to add, which cannot be null
   */
  public synchronized void addPoint(CoverageData data)
  {
    if (data == null) {
      throw new NullPointerException();
    }
    if (data.getMethodIndex() >= methodNames.size()) {
      throw new IllegalArgumentException
      (_decodeStrings[10]
        + data.getMethodIndex() + " >= "
        + methodNames.size());
    }
    points.add(data);
  }

  /**
   * @return list of CoverageData objects. Do not modify this list!
   */
  public List getRawPoints() {
    return points;
  }

  /**
   * Returns the list of filtered coverage points.
   */
  public List/*<CoverageData>*/ getPoints()
  {
    if (filteredPoints == null)
    {
      filteredPoints = new ArrayList();
      Map linePoints = new HashMap();

      for (Iterator iter = points.iterator(); iter.hasNext();)
      {
        CoverageData pt = (CoverageData) iter.next();

        if (pt.getType() == 2 && iter.hasNext())
        {
          // Type 2 points are handled in pairs: the first one's status becomes
          // the difference to the status of the following point.
          CoverageData second = (CoverageData) iter.next();
          CoverageData condStatus = new CoverageData(pt.getType(), pt.getStart(),
            pt.getMethodIndex(), pt.getLine());
          condStatus.setStatus(pt.getStatus() - second.getStatus());
          filteredPoints.add(condStatus);
          filteredPoints.add(second);
        }
        else if (pt.getType() == 1 && iter.hasNext())
        {
          // Type 1 points are paired with the following point the same way.
          CoverageData second = (CoverageData) iter.next();
          CoverageData condStatus = new CoverageData(pt.getType(), pt.getStart(),
            pt.getMethodIndex(), pt.getLine());
          condStatus.setStatus(pt.getStatus() - second.getStatus());
          filteredPoints.add(condStatus);
          filteredPoints.add(second);
        }
        else if (pt.getType() == 0)
        {
          // Type 0 points for the same line are merged into a copy of the
          // first one, keeping the highest status; the raw points stay as they are.
          CoverageData prevPt = (CoverageData) linePoints.get(new Integer(pt.getLine()));

          if (prevPt == null)
          {
            prevPt = new CoverageData(pt.getType(), pt.getStart(), pt.getMethodIndex(), pt.getLine());
            prevPt.setStatus(pt.getStatus());
            linePoints.put(new Integer(pt.getLine()), prevPt);
            filteredPoints.add(prevPt);
          }
          else
          {
            prevPt.setStatus(Math.max(prevPt.getStatus(), pt.getStatus()));
          }
        }
        else if (pt.getType() != -1)
        {
          // type -1 points are left out
          filteredPoints.add(pt);
        }
      }
    }

    return filteredPoints;
  }

  /**
   * @return a list of the hit counters
   */
  public synchronized int[] getCounters()
  {
    int[] counters = new int[points.size()];
    Iterator it = points.iterator();

    for (int ii = 0; ii < counters.length; ii++)
    {
      counters[ii] = ((CoverageData) it.next()).getStatus();
    }
    return counters;
  }

  /**
   * @returns index of first coverage data point with the given line number, or -1
   * if there are none (which means this line is not coverable)
   */
  public int getPointForLine(int line) {
    for (int ii = 0; ii < points.size(); ii++) {
      CoverageData data = (CoverageData) points.get(ii);
      if (data.getLine() == line) {
        return ii;
      }
    }
    return -1;
  }

  /**
   * @return int[2] where [0] is the number of coverable points and [1] is the
   * number of reached points (where counter &gt; 0) of the filtered points;
   * type 0 points only count for lines that no other point covers.
   */
  public int[] getTotalCoverage() {
    return getTotalCoverage(new String[0]);
  }

  /** Returns the total test coverage as a percentage. */
  public int getCoveragePercent() {
    return calcCoverage(getTotalCoverage());
  }

  private int calcCoverage(int[] coverage) {
    if (coverage == null || coverage.length != 2) {
      return 0;
    }
    else if (coverage[0] == 0) {
      return 0;
    }
    else {
      return Math.round((((float) coverage[1]) / coverage[0]) * 100);
    }
  }

  /**
   * Returns the total coverage, counting private inner classes
   * @param nestedClassNames
   * @return int[2] where [0] is total points, [1] is covered points
   */
  public int[] getTotalCoverage(String[] nestedClassNames) {
    Counter count = new Counter();
    Counter coveredCount = new Counter();
    countLinesAndConditions(count, coveredCount);
    if (nestedClassNames != null && nestedClassNames.length > 0) {
      countPrivateInners(count, coveredCount, nestedClassNames);
    }

    return new int[]{(int) count.getTotal(), (int) coveredCount.getTotal()};
  }

  private void countLinesAndConditions(Counter count, Counter coveredCount) {
    Set lineSet = new HashSet(points.size());
    Iterator it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getType() != 0)
      {
        lineSet.add(new Integer(data.getLine()));
        count.increment();
        if (data.getStatus() > 0) {
          coveredCount.increment();
        }
      }
    }

    // Now iterate again and count the type 0 points of lines
    // that no other point covers.
    it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getType() == 0) {
        Integer i = new Integer(data.getLine());
        if (!lineSet.contains(i)) {
          count.increment();
          if (data.getStatus() > 0) {
            coveredCount.increment();
          }
        }
      }
    }
  }

  private void countPrivateInners(Counter count, Counter coveredCount, String[] nestedClassNames) {
    // add the coverage of private classes nested directly inside this class
    for (int ii = 0; ii < nestedClassNames.length; ii++) {
      TypeName tn = TypeName.get(nestedClassNames[ii]);
      boolean isInnerClass = tn.isNested();
      if (isInnerClass
          && (tn.getOuterType().format(7).equals(className)) )
      {
        try {
          Class innerClass = Class.forName(nestedClassNames[ii]);
          boolean isPrivate = Modifier.isPrivate(innerClass.getModifiers());
          if (isPrivate) {
            try {
              ClassCoverage coverage = CoverageManager.getCoverage(nestedClassNames[ii], true);
              if (coverage != null) {
                int[] innerCoverage = coverage.getTotalCoverage();
                count.add(innerCoverage[0]);
                coveredCount.add(innerCoverage[1]);
              }
            } catch (IOException e) {
              // do nothing if IO error
            }
          }
        } catch (ClassNotFoundException e) {
          // do nothing--the class can't be loaded
        }
      }
    }
  }

  /**
   * @return number of methods included in this class coverage
   */
  public int getMethodCount() {
    return methodNames.size();
  }

  /**
   * @param name a method name, in the format
   * <tt>methodName.methodDesc</tt>
   * @return index of the method with given name, or -1 if no
   * method exists in this class coverage
   */
  public int getMethodIndex(String name) {
    if (name != null && methodNames != null) {
      for (int ii = 0; ii < methodNames.size(); ii++) {
        if (name.equals(methodNames.get(ii))) {
          return ii;
        }
      }
    }
    return -1;
  }

  /**
   * @param methodName method name and descriptor <tt>name.desc</tt>
   * @return length-2 array, where first item is number of
   * coverable points for that method, and the second is the number of points that were reached
   */
  public int[] getTotalMethodCoverage(String methodName) {
    return getTotalMethodCoverage(getMethodIndex(methodName));
  }

  /**
   * @param methodName
   * @return reached points / coverable points, or 0 if there are no coverable points
   */
  public int getMethodCoveragePercent(String methodName) {
    return calcCoverage(getTotalMethodCoverage(methodName));
  }

  /**
   * @return length-2 array, where first item is number of
   * coverable points for that method, and the second is the number of points that were reached
   */
  public int[] getTotalMethodCoverage(int methodIndex) {
    int count = 0;
    int coverable = 0;
    Set lineSet = new HashSet(points.size());
    Iterator it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getMethodIndex() == methodIndex
        && data.getType() != 0)
      {
        lineSet.add(new Integer(data.getLine()));
        count ++;
        if (data.getStatus() > 0) {
          coverable++;
        }
      }
    }

    // Now iterate again and count the type 0 points of lines
    // that no other point covers.
    it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getMethodIndex() == methodIndex
          && data.getType() == 0)
      {
        Integer i = new Integer(data.getLine());
        if (!lineSet.contains(i)) {
          count++;
          if (data.getStatus() > 0) {
            coverable++;
          }
        }
      }
    }

    return new int[] { count, coverable };
  }

  /**
   * Adds a new method to the coverage data, with whether it is private.
   */
  public void addMethod(String method, boolean isPrivate) {
    methodNames.add(method);
    methodPrivates.add(Boolean.valueOf(isPrivate));
  }

  /**
   * Do not call externally. Methods get set during instrumentation.
   */
  public void setMethods(String[] methodNames) {
    this.methodNames.clear();
    this.methodPrivates.clear();
    for (int ii = 0; methodNames != null && ii < methodNames.length; ii++) {
      if (methodNames[ii] == null) {
        this.methodNames.add(UNKNOWN);
      } else {
        this.methodNames.add(methodNames[ii]);
      }
      this.methodPrivates.add(Boolean.FALSE);
    }
  }

  public String getMethodName(int ii) {
    return (String) methodNames.get(ii);
  }

  /**
   * @return <b>new copy</b> of method names
   */
  public String[] getMethodNames() {
    return (String[]) methodNames.toArray(new String[methodNames.size()]);
  }

  /**
   * @return new MethodSignatures for all the methods in this coverage
   */
  public MethodSignature[] getMethodSignatures() {
    MethodSignature[] result = new MethodSignature[methodNames.size()];
    for (int ii = 0; ii < result.length; ii++) {
      String nameAndDesc = (String) methodNames.get(ii);
      int lastDot = nameAndDesc.indexOf('.');
      if (lastDot < 0) {
        // a method stored as UNKNOWN has no descriptor
        result[ii] = new MethodSignature(TypeRef.of(className), nameAndDesc, new TypeRef[0], null);
        continue;
      }
      String name = nameAndDesc.substring(0, lastDot);
      String desc = nameAndDesc.substring(lastDot+1);
      result[ii] = MethodSignature.fromParts(className, name, desc);
    }
    return result;
  }

  public void read(DataInput in) throws IOException
  {
    int fileVersion = in.readInt();
    this.washerMode = ((fileVersion < 4) ? true : in.readBoolean());
    this.className = in.readUTF();
    this.sourceFile = in.readUTF();
    this.originalChecksum = in.readLong();
    this.instrClassName = in.readUTF();
    this.originalTimeStamp = (fileVersion >= 1 ? in.readLong() : 0);
    int numMethods = in.readInt();
    methodNames.clear();
    methodPrivates.clear();
    for (int ii = 0; ii < numMethods; ii++)
    {
      methodNames.add(UNKNOWN);
      methodPrivates.add(Boolean.FALSE);
    }
    for (int ii = 0; ii < numMethods; ii++)
    {
      String methodName = in.readUTF();
      boolean isPrivate;
      if (fileVersion >= 2) {
        isPrivate = in.readBoolean();
      } else {
        isPrivate = false;
      }
      methodNames.set(ii, methodName);
      methodPrivates.set(ii, Boolean.valueOf(isPrivate));
    }
    int len = in.readInt();
    points.clear();
    points.ensureCapacity(len);
    for(int ii = 0; ii < len; ii++)
    {
      CoverageData pt = new CoverageData(in, fileVersion);
      points.add(pt);
    }
  }

  public void write(DataOutput out) throws IOException
  {
    out.writeInt(CURRENT_FILE_VERSION);
    out.writeBoolean(CoverageManager.isWasherMode());
    out.writeUTF(this.className);
    out.writeUTF(this.sourceFile);
    out.writeLong(this.originalChecksum);
    out.writeUTF(this.instrClassName);
    out.writeLong(originalTimeStamp);
    int numMethods = methodNames.size();
    out.writeInt(numMethods);
    for (int ii = 0; ii < numMethods; ii++)
    {
      out.writeUTF((String) methodNames.get(ii));
      out.writeBoolean(((Boolean) methodPrivates.get(ii)).booleanValue());
    }
    out.writeInt(points.size());
    for(Iterator it = points.iterator(); it.hasNext();)
    {
      CoverageData data = (CoverageData)it.next();
      data.writeTo(out);
    }
  }

  /** Sets the status to 0 for all points. */
  public void clearReached()
  {
    for(Iterator it = points.iterator(); it.hasNext();) {
      ((CoverageData)it.next()).setStatus(0);
    }
    filteredPoints = null;
  }

  /**
   * Updates the measured line coverage with runtime coverage via the coverage
   * manager.
   */
  public void updateReached() {
    int[] reached = CoverageManager.getCounters(className);
    if (reached != null && reached.length == this.points.size()) {
      updateReached(reached);
    }
    filteredPoints = null;
  }

  public synchronized void addToReached(int[] reached) throws IllegalArgumentException
  {
    if(reached.length != points.size()) {
      throw new IllegalArgumentException(_decodeStrings[2] + reached.length
                                         + _decodeStrings[3]
                                         + points.size() +
                                         ")");
    }

    Iterator it = points.iterator();
    for(int ii = 0; ii < reached.length; ii++)
    {
      CoverageData line = (CoverageData)it.next();
      line.setStatus(reached[ii] + line.getStatus());
    }
    filteredPoints = null;
  }

  public synchronized void updateReached(int[] reached) throws IllegalArgumentException
  {
    if(reached.length != points.size()) {
      throw new IllegalArgumentException(_decodeStrings[2] + reached.length
                                         + _decodeStrings[3]
                                         + points.size() +
                                         ")");
    }

    Iterator it = points.iterator();
    for(int ii = 0; ii < reached.length; ii++)
    {
      CoverageData line = (CoverageData)it.next();
      line.setStatus(reached[ii]);
    }
    filteredPoints = null;
  }

  public void merge(ClassCoverage another)
  {
    checkCompatibility(another);

    for(int ii = 0; ii < points.size(); ii++)
    {
      CoverageData myPoint = (CoverageData)points.get(ii);
      CoverageData anotherPoint = (CoverageData)another.points.get(ii);

      myPoint.setStatus(myPoint.getStatus() + anotherPoint.getStatus());
    }
    filteredPoints = null;
  }

  public void checkCompatibility(ClassCoverage another)
  {
    if (this.points.size() != another.points.size()) {
      throw new IllegalArgumentException
        (_decodeStrings[7]
         + points.size() + _decodeStrings[5]
         + another.points.size() + _decodeStrings[6]
         + this.className + "");
    }

    for(int ii = 0; ii < points.size(); ii++)
    {
      CoverageData myPoint = (CoverageData)points.get(ii);
      CoverageData anotherPoint = (CoverageData)another.points.get(ii);

      if(myPoint.getType() != anotherPoint.getType()
         || myPoint.getLine() != anotherPoint.getLine()
         || myPoint.getMethodIndex() != anotherPoint.getMethodIndex()
         || myPoint.getStart() != anotherPoint.getStart())
      {
        throw new IllegalArgumentException
          (_decodeStrings[4]
           + ii);
      }
    }
  }

  /**
   * Returns all the coverage points for the given method,
   * leaving out type -1 points.
   * @param sig fully qualified method signature
   * @param includePrivate if true, the points of all private methods
   * are included too
   */
  public CoverageData[] getCoveragePointsForMethod(MethodSignature sig,
    boolean includePrivate)
  {
    if (points == null || points.size() == 0) { return new CoverageData[0]; }

    List result = new ArrayList();
    int methodIndex = getMethodIndex(sig.getNameAndDescriptor());
    for (int ii = 0; ii < points.size(); ii++) {
      CoverageData pt = (CoverageData) points.get(ii);
      if (pt.getType() != -1) {
        int ptMethodIndex = pt.getMethodIndex();
        boolean ptMethodPrivate = ((Boolean) methodPrivates.get(ptMethodIndex)).booleanValue();
        if (ptMethodIndex == methodIndex // normally
          || (includePrivate && ptMethodPrivate)) // for private methods
            {
              result.add(pt);
            }
      }
    }
    return (CoverageData[]) result.toArray(new CoverageData[result.size()]);
  }

  /**
   * Returns the counters of the points of the given method.
   * @param sig fully qualified method signature
   * @param allCounters complete list of counters, or null to use the points' status
   * @param includePrivate if true, the points of all private methods
   * are included too
   * @return array of counters filtered to include only the given method, or
   * an array of length 0 if there is no coverage data for the given method
   */
  public int[] getCountersForMethod(MethodSignature sig, int[] allCounters,
    boolean includePrivate)
  {
    if (points == null || points.size() == 0) { return new int[0]; }
    if (allCounters != null && !assertionsDisabled) {
      if (allCounters.length != points.size()) {
        throw new AssertionError(_decodeStrings[13]
          + allCounters.length
          + _decodeStrings[12]
          + points.size()
          + _decodeStrings[11]
          + className);
      }
    }

    List result = new ArrayList();
    int methodIndex = getMethodIndex(sig.getNameAndDescriptor());
    for (int ii = 0; ii < points.size(); ii++) {
      CoverageData pt = (CoverageData) points.get(ii);
      if (pt.getType() != -1) {
        int ptMethodIndex = pt.getMethodIndex();
        boolean ptMethodPrivate = ((Boolean) methodPrivates.get(ptMethodIndex)).booleanValue();
        int status;
        if (allCounters != null) {
          status = allCounters[ii];
        } else {
          status = pt.getStatus();
        }
        if (ptMethodIndex == methodIndex // normally
          || (includePrivate && ptMethodPrivate)) // for private methods
            {
              result.add(new Integer(status));
            }
      }
    }
    int[] methodCounters = new int[result.size()];
    for (int ii = 0; ii < methodCounters.length; ii++) {
      methodCounters[ii] = ((Integer) result.get(ii)).intValue();
    }
    return methodCounters;
  }

  /**
   * Returns the status of the points of the given method.
   * @param sig fully qualified method signature
   * @param includePrivate if true, the points of all private methods
   * are included too
   * @return array of counters filtered to include only the given method, or
   * an array of length 0 if there is no coverage data for the given method
   */
  public int[] getCountersForMethod(MethodSignature sig,
    boolean includePrivate)
  {
    return getCountersForMethod(sig, null, includePrivate);
  }

  /**
   * @return source file name, or null
   * if it's unknown
   */
  public String getSourceFile() {
    // UNKNOWN stands for no source file
    return UNKNOWN.equals(sourceFile) ? null : sourceFile;
  }

  /**
   * @return total number of methods, plus the number of type 2 points
   */
  public int getComplexity() {
    int value = getMethodCount();

    Iterator it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getType() == 2) {
        value++;
      }
    }

    return value;
  }

  public int getComplexity(int methodIndex)
  {
    int value = 1;

    Iterator it = getPoints().iterator();
    while (it.hasNext()) {
      CoverageData data = (CoverageData) it.next();
      if (data.getType() == 2 && data.getMethodIndex() == methodIndex) {
        value ++;
      }
    }

    return value;
  }

  public File getCoverageDir() {
    return coverageDir;
  }
  static boolean assertionsDisabled;

  private static String unscramble(char[] buf) {
    int limit = buf.length;
    for (int ii = 0; ii < limit; ii++) {
      buf[ii] ^= KEYS[ii%KEYS.length];
    }
    return (new String(buf)).intern();
  }

  private static char[] scramble(String data) {
    char[] chars = data.toCharArray();
    // single-char strings get their first char scrambled an extra time
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 'y');
    }
    return chars;
  }
  private static String[] _decodeStrings = new String[] {"Unknown Source", ".class", "Number of counters (",
    ") does not match the number of coverage points (", "Incompatible coverage point at index ", " points, other has ", " points, class ",
    "Incompatible coverage: this has ", "coverage", "Could not write coverage file", "Coverage point refers to unknown method index ",
    ") for class ", ") does not match the number of coverage points (", "Number of counters ("};

  static
  {
    assertionsDisabled = !ClassCoverage.class.desiredAssertionStatus();
  }
}

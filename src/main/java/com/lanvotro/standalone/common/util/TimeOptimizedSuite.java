package com.lanvotro.standalone.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * A JUnit TestSuite that orders its tests by the times recorded in earlier runs, which are kept in
 * a text file. tests() loads name and time pairs from the file, pairs each child test with its
 * time (0 if absent), sorts the pairs and caches the resulting order until addTest clears it. run
 * attaches a TimingListener that fills the timers map, runs the suite, then rewrites the file with
 * each timer's total time.
 */
public class TimeOptimizedSuite extends TestSuite {
   private final Map timers;
   private final File timeFile;
   private Vector sortedTests;

   public TimeOptimizedSuite(File timeFile) {
      // The file is both read and written, so a null is rejected at construction.
      if (timeFile == null)
         throw new IllegalArgumentException();

      timers = new HashMap();
      this.timeFile = timeFile;
   }

   public void run(TestResult testResult) {
      testResult.addListener(new TimingListener(timers));
      super.run(testResult);
      saveTimes();
   }

   private Map loadTimes() {
      Map times = new HashMap();
      BufferedReader loadTimesReader = null;
      try {
         loadTimesReader = new BufferedReader(new FileReader(timeFile));

         String line;
         while ((line = loadTimesReader.readLine()) != null) {
            // Each line is expected to be "name time", as saveTimes writes it; the assert is only
            // checked when assertions are enabled.
            String[] tokens = line.split(" ");
            assert tokens.length == 2;
            times.put(tokens[0], new Integer(tokens[1]));
         }
      }
      catch (FileNotFoundException e) {
         // we don't care if the timestamp log file was not found
      }
      catch (IOException e) {
         e.printStackTrace();
      }
      finally {
         FileUtils.closeQuietly(loadTimesReader, false);
      }
      return times;
   }

   public void addTest(Test test) {
      super.addTest(test);
      // Clears the cached order so the next tests() call sorts again with the new test included.
      sortedTests = null;
   }

   public Enumeration tests() {
      if (sortedTests == null) {
         Map times = loadTimes();
         List timedTests = new ArrayList();
         Enumeration e = super.tests();
         while (e.hasMoreElements()) {
            Test test = (Test) e.nextElement();
            // The lookup key is the test's toString(); a test with no recorded time gets 0.
            Number time = (Number) times.get(test.toString());
            timedTests.add(new TimedTest(test, time == null ? 0 : time.intValue()));
         }

         // The order comes from TimedTest's natural ordering; only the wrapped tests are kept in
         // the cache.
         Collections.sort(timedTests);
         sortedTests = new Vector(timedTests.size());
         for (Iterator i = timedTests.iterator(); i.hasNext();) {
            TimedTest timedTest = (TimedTest) i.next();
            sortedTests.add(timedTest.getTest());
         }
      }

      return sortedTests.elements();
   }

   private void saveTimes() {
      try {
         // FileWriter truncates the file, so afterwards it holds exactly the entries now in
         // timers.
         PrintWriter saveTimesWriter = new PrintWriter(new BufferedWriter(new FileWriter(timeFile)));

         for (Iterator i = timers.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            TestTimer timer = (TestTimer) entry.getValue();
            saveTimesWriter.println(name + " " + timer.getTotalTime());
         }

         saveTimesWriter.close();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }
}

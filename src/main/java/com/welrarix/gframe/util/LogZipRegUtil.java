/*
 * Compresses files or directory trees that have not been modified for longer than a retention
 * period. taskZipFile checks the retention value and unit and converts them to milliseconds. It
 * then either zips a single old file or hands a directory to getFiles. getFiles recurses
 * depth-first and zips a directory only when its direct entries are all files past the limit.
 * Problems are logged; only a zip failure inside the directory walk comes back as an IOException.
 */
package com.welrarix.gframe.util;

import com.welrarix.gframe.util.zip.Zip;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogZipRegUtil
{
  private static Log log = LogFactory.getFactory().getInstance(LogZipRegUtil.class);

  public static void taskZipFile(String fileUrl, Integer retainTime, String timeUnit)
    throws IOException
  {
    // One timestamp is taken at the start, so every file in a long walk is aged against the same
    // instant.
    Long currentTimeMS = Long.valueOf(System.currentTimeMillis());

    if (retainTime.intValue() < 0) {
      log.error("The file[" + fileUrl + "] which will to be zip," + 
        "its retainTime[" + retainTime + "] not allow < 0");
      return;
    }
    File file = new File(fileUrl);
    if (!file.exists()) {
      log.error("The file[" + fileUrl + "] which will to be zip is not exists");
      return;
    }
    // Example: retainTime 2 with unit "day" gives 2 * 86,400,000 = 172,800,000 ms. A unit other
    // than day or hour, in any letter case, ends the task.
    long retainTimeMS = 0L;
    // long arithmetic so large retention values do not overflow
    if ("day".equalsIgnoreCase(timeUnit))
      retainTimeMS = retainTime.intValue() * 24L * 60 * 60 * 1000;
    else if ("hour".equalsIgnoreCase(timeUnit))
      retainTimeMS = retainTime.intValue() * 60L * 60 * 1000;
    else {
      log.error("输出了不识别的时间单位" + timeUnit);
      return;
    }
    if (file.isFile())
    {
      Long time = Long.valueOf(file.lastModified());
      Boolean isOverTime = isFileOverTime(time, retainTimeMS, currentTimeMS);
      if (isOverTime.booleanValue()) {
        log.info(file + ":该文件已经超过规定时间，即将压缩，并放置在:" + file.getParent() + "目录下，文件名为：" + file.getName() + ".zip");
        try {
          // A zip failure for a single file is only logged, while the directory path rethrows it.
          Zip zip = new Zip(file.getAbsolutePath());
          zip.compress();
        } catch (IOException e) {
          log.error(file.getParent() + "目录下压缩文件" + file.getName() + "出现异常：", e);
        }
      }
    } else {
      getFiles(fileUrl, Long.valueOf(retainTimeMS), currentTimeMS);
    }
  }

  private static void getFiles(String fileUrl, Long retainTimeMS, Long currentTimeMS)
    throws IOException
  {
    if (isEmptyFolders(new File(fileUrl))) {
      File file = new File(fileUrl);
      log.info(file.getAbsoluteFile() + "目录下没有文件，不对其进行处理！！");
      return;
    }
    Boolean isOverTime = Boolean.valueOf(false);
    Map<String, Boolean> filesMap = new HashMap<String, Boolean>();
    File root = new File(fileUrl);
    File[] files = root.listFiles();
    File parentFile = null;
    int count = 0;

    // Subdirectories are processed recursively before this directory is judged. Plain files record
    // whether they are past the limit, keyed by absolute path.
    for (File file : files) {
      count++;
      if (file.isDirectory())
      {
        getFiles(file.getAbsolutePath(), retainTimeMS, currentTimeMS);
      }
      else
      {
        Long time = Long.valueOf(file.lastModified());
        isOverTime = isFileOverTime(time, retainTimeMS, currentTimeMS);
        filesMap.put(file.getAbsolutePath(), isOverTime);
      }
      // On the last entry the code captures that entry's parent, which is the directory being
      // scanned.
      if (count == files.length)
        parentFile = file.getParentFile();
    }
    // The map holds only files, so this matches only when no entry was a directory. Three old
    // files trigger a zip; two old files plus a subfolder never do.
    if (filesMap.size() == count) {
      Boolean isZip = isZipFileMap(filesMap);
      if (isZip.booleanValue())
      {
        log.info(parentFile + ":该目录下的文件已经全部超过规定时间，即将压缩，并放置在:" + parentFile.getParent() + "目录下，文件名为：" + parentFile.getName() + ".zip");
        try
        {
          Zip zip = new Zip(parentFile.getAbsolutePath());
          zip.compress();
        } catch (IOException e) {
          log.error(parentFile.getParent() + "目录下压缩文件" + parentFile.getName() + "时出现异常：", e);
          // Rethrowing here also ends the enclosing recursive calls.
          throw new IOException(e);
        }
        filesMap.clear();
      }
    }
  }

  /**
   * Returns true only when no value is false, so an empty map also gives true.
   */
  private static Boolean isZipFileMap(Map<String, Boolean> filesMap) {
    Boolean isZip = Boolean.valueOf(true);
    for (Map.Entry entry : filesMap.entrySet()) {
      if (!((Boolean)entry.getValue()).booleanValue()) {
        isZip = Boolean.valueOf(false);
        break;
      }
    }
    return isZip;
  }

  private static boolean isEmptyFolders(File Folder) {
    Boolean isEmpty = Boolean.valueOf(false);
    String[] fileStr = Folder.list();
    if (fileStr.length <= 0)
      isEmpty = Boolean.valueOf(true);
    return isEmpty.booleanValue();
  }

  /**
   * The comparison is strictly greater: with one day retained, a file aged exactly 86,400,000 ms
   * is not over time, but one aged 86,400,001 ms is.
   */
  private static Boolean isFileOverTime(Long time, Long retainTimeMS, Long currentTimeMS)
  {
    Boolean isOverTime = Boolean.valueOf(false);
    Long timeMistake = currentTimeMS.longValue() - time.longValue();
    if (timeMistake.longValue() > retainTimeMS.longValue())
      isOverTime = Boolean.valueOf(true);
    return isOverTime;
  }
}

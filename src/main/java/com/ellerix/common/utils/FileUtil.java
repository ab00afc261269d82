/*
 * Reads a whole file into a string, resolving a relative path against the process working
 * directory.
 */
package com.ellerix.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件工具
 */
public class FileUtil {

  /**
   * 读取文件内容，路径相对于工作目录，UTF-8
   */
  public static String getReadFile(String path) throws IOException {
    return Files.readString(Paths.get(path));
  }
}

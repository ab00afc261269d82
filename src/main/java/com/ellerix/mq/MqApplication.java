/*
 * Starts the Spring Boot application, and scanning from this package also picks up the
 * @Configuration classes in its subpackages.
 */
package com.ellerix.mq;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication
public class MqApplication {

  public static void main(String[] args) {
    SpringApplication.run(MqApplication.class, args);
  }
}

/*
 * Sends messages either through the default RabbitTemplate or through a template looked up by
 * connection name from the multiple-connection configuration. The provider is resolved on each
 * named send, so that configuration is needed only when the named overload is used.
 */
package com.ellerix.mq.sender;

import com.ellerix.mq.config.RabbitMultipleAutoConfiguration;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.ObjectProvider;

/**
 * rabbit消息发送，消息以json发送
 */
public class RabbitSender {

  private final RabbitTemplate rabbitTemplate;

  private final ObjectProvider<RabbitMultipleAutoConfiguration> rabbitMultipleAutoConfiguration;

  public RabbitSender(
      RabbitTemplate rabbitTemplate,
      ObjectProvider<RabbitMultipleAutoConfiguration> rabbitMultipleAutoConfiguration) {
    this.rabbitTemplate = rabbitTemplate;
    this.rabbitMultipleAutoConfiguration = rabbitMultipleAutoConfiguration;
  }

  /**
   * 通过默认连接发送
   */
  public void send(String exchange, String routing, Object message) {
    rabbitTemplate.convertAndSend(exchange, routing, message);
  }

  /**
   * 通过名为name的连接发送
   */
  public void send(String name, String exchange, String routing, Object message) {
    // An unconfigured name throws IllegalArgumentException here, before anything is sent.
    rabbitMultipleAutoConfiguration.getObject().getRabbitTemplate(name)
        .convertAndSend(exchange, routing, message);
  }
}

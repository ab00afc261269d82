/*
 * Builds one RabbitTemplate for each named connection under spring.rabbitmq.multiple and serves
 * them by name. The constructor binds that property map, creates a caching connection factory for
 * each entry through Spring Boot's configurers and the shared customizers, and wraps it in a
 * template using the injected converter. Templates live only in this instance's map, so callers
 * reach them through getRabbitTemplate.
 */
package com.ellerix.mq.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.amqp.CachingConnectionFactoryConfigurer;
import org.springframework.boot.autoconfigure.amqp.ConnectionFactoryCustomizer;
import org.springframework.boot.autoconfigure.amqp.RabbitConnectionFactoryBeanConfigurer;
import org.springframework.boot.autoconfigure.amqp.RabbitConnectionFactoryCreatorChildren;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;

/**
 * 多连接配置：spring.rabbitmq.multiple.&lt;name&gt;.* 每项一个连接，键同 spring.rabbitmq.*
 */
@Configuration
public class RabbitMultipleAutoConfiguration {

  /** 连接名 -> 消息模板 */
  private final Map<String, RabbitTemplate> rabbitTemplates = new HashMap<>();

  public RabbitMultipleAutoConfiguration(
      Environment environment,
      ResourceLoader resourceLoader,
      MessageConverter messageConverter,
      ObjectProvider<ConnectionFactoryCustomizer> connectionFactoryCustomizers) throws Exception {
    // 连接工厂不注册为bean，否则Spring Boot默认的连接工厂不再创建
    Map<String, RabbitProperties> multiple = Binder.get(environment)
        .bind("spring.rabbitmq.multiple", Bindable.mapOf(String.class, RabbitProperties.class))
        .orElse(new HashMap<>());
    // With no entries configured the map is empty, so no templates are built and every later
    // lookup throws.
    for (Map.Entry<String, RabbitProperties> entry : multiple.entrySet()) {
      RabbitProperties properties = entry.getValue();
      // Each entry is bound into a fresh RabbitProperties, so keys left unset under an entry take
      // that class's defaults rather than the spring.rabbitmq values; an entry setting only
      // virtual-host still connects to localhost as guest.
      CachingConnectionFactory connectionFactory = new RabbitConnectionFactoryCreatorChildren()
          .rabbitConnectionFactory(
              new RabbitConnectionFactoryBeanConfigurer(resourceLoader, properties),
              new CachingConnectionFactoryConfigurer(properties),
              connectionFactoryCustomizers);
      RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
      // Uses the one injected MessageConverter, so payloads are converted the same way on every
      // named connection.
      rabbitTemplate.setMessageConverter(messageConverter);
      rabbitTemplates.put(entry.getKey(), rabbitTemplate);
    }
  }

  /**
   * 按连接名取消息模板
   */
  public RabbitTemplate getRabbitTemplate(String name) {
    RabbitTemplate rabbitTemplate = rabbitTemplates.get(name);
    // An unknown or null name reaches this branch, and the message includes the name so the failed
    // lookup can be identified.
    if (rabbitTemplate == null) {
      throw new IllegalArgumentException("未配置的rabbit连接：" + name);
    }
    return rabbitTemplate;
  }
}

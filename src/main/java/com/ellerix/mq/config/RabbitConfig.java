/*
 * Declares RabbitMQ queues, direct exchanges and bindings from a JSON file and supplies the
 * listener factory, sender and JSON converter beans. Creating the rabbitAdmin bean runs init,
 * which reads configPath, parses it into RabbitBean entries and, for each one, declares the queue
 * built by queue(). When both exchange and routing are non-empty, it also declares a direct
 * exchange and a binding. Any read, parse or declare failure is rethrown, so application startup
 * stops.
 */
package com.ellerix.mq.config;

import com.alibaba.fastjson.JSON;
import com.ellerix.common.utils.FileUtil;
import com.ellerix.mq.sender.RabbitSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 配置队列信息
 */
@Configuration
public class RabbitConfig {

  private static final Logger log = LoggerFactory.getLogger(RabbitConfig.class);

  /** 队列配置文件 格式：json */
  @Value("${spring.rabbitmq.configPath:config/mqcs.json}")
  private String configPath;

  /**
   * 监听容器工厂，使用json消息转换器
   */
  @Bean
  public RabbitListenerContainerFactory<?> rabbitListenerContainerFactory(
      SimpleRabbitListenerContainerFactoryConfigurer configurer,
      ConnectionFactory connectionFactory,
      Jackson2JsonMessageConverter jsonMessageConverter) {

    SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
    factory.setConnectionFactory(connectionFactory);
    // 这里说明一下，我们为了尽可能的使我们的属性支持以配置的方式进行动态设置，
    // 在下步骤的configurer.configure(factory, connectionFactory)中，我们会设置比如AcknowledgeMode模式，事务相关等等，
    // 所以这句代码我们需要最早调用，如若有些属性在下面不能被支持，我们可以在下面直接设置factory即可
    configurer.configure(factory, connectionFactory);
    // 使用json进行传输
    factory.setMessageConverter(jsonMessageConverter);
    // The JSON converter is set after configure, so it replaces any converter that the configurer
    // applied.
    return factory;
  }

  /**
   * 初始化rabbit管理
   */
  @Bean
  public RabbitAdmin rabbitAdmin(ConnectionFactory connectionFactory) throws Exception {
    RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
    // Declarations run while this bean is being created, so the broker must be reachable then, and
    // any exception here aborts context startup.
    init(rabbitAdmin);
    return rabbitAdmin;
  }

  /**
   * rabbit消息发送
   */
  @Bean
  @ConditionalOnMissingBean(RabbitSender.class)
  public RabbitSender rabbitSender(
      RabbitTemplate rabbitTemplate,
      ObjectProvider<RabbitMultipleAutoConfiguration> rabbitMultipleAutoConfiguration,
      @Value("${spring.rabbitmq.template.use-publisher-connection:true}")
          boolean usePublisherConnection) {
    // This changes the shared template bean itself, so every send through it uses the factory's
    // separate publisher connection unless the property is false.
    rabbitTemplate.setUsePublisherConnection(usePublisherConnection);
    // The ObjectProvider is passed rather than the bean, so the multiple-configuration bean is
    // resolved later and may be absent.
    return new RabbitSender(rabbitTemplate, rabbitMultipleAutoConfiguration);
  }

  /**
   * 消息转换器
   */
  @Bean("messageConverter")
  @ConditionalOnMissingBean(Jackson2JsonMessageConverter.class)
  Jackson2JsonMessageConverter jackson2JsonMessageConverter() {
    // Created when no Jackson2JsonMessageConverter bean exists, even beside another
    // MessageConverter bean, since the listener factory above needs one.
    return new Jackson2JsonMessageConverter();
  }

  /**
   * 初始化队列交换器 1. 初始化队列 2. 初始化交换器 3. 绑定交换器
   */
  public void init(RabbitAdmin rabbitAdmin) throws Exception {
    // Stays null only on the early returns, which skip all declarations without any error.
    List<RabbitBean> rabbitBeans = null;
    try {
      // The default path applies only when the property is missing; an explicitly empty value is
      // blank and skips queue setup.
      if (StringUtils.isBlank(configPath)) {
        return;
      }
      String input = FileUtil.getReadFile(configPath);
      rabbitBeans = JSON.parseArray(input, RabbitBean.class);
      if (rabbitBeans == null) {
        return;
      }
    } catch (Exception e) {
      // The cause is logged only here, because the rethrown exception carries just a message.
      log.error("mq 配置文件异常，请检查配置的json 数据", e);
      // 配置文件异常，程序启动失败
      throw new Exception("mq 配置文件异常，请检查配置的json 数据");
    }
    // Entries are declared in file order; a failure stops the loop, and anything declared before
    // it stays on the broker.
    for (RabbitBean bean : rabbitBeans) {
      try {
        Queue queue = this.queue(bean);
        rabbitAdmin.declareQueue(queue);
        log.info("队列创建成功|{}", queue.getName());
        // Without both values, the queue is reachable only through the default exchange by its own
        // name.
        if (StringUtils.isNotEmpty(bean.getExchange()) && StringUtils.isNotEmpty(bean.getRouting())) {
          // The single-argument constructor makes the exchange durable and not auto-deleted.
          DirectExchange exchange = new DirectExchange(bean.getExchange());
          if (bean.isDelayed()) {
            // A delayed exchange is declared as type x-delayed-message, which needs the
            // delayed-message plugin on the broker.
            exchange.setDelayed(true);
          }
          rabbitAdmin.declareExchange(exchange);
          log.info("交换机创建成功|{}", exchange.getName());
          rabbitAdmin.declareBinding(
              BindingBuilder.bind(queue).to(exchange).with(bean.getRouting()));
          log.info("队列绑定交换机成功|{}|{}|{}", queue.getName(), exchange.getName(), bean.getRouting());
        }
      } catch (Exception e) {
        log.error("初始化队列异常", e);
        throw new Exception("队列配置异常，队列：" + bean.getQueue());
      }
    }
  }

  public Queue queue(RabbitBean rabbitBean) {
    // The capacity fits the two dead-letter arguments, the most this map ever holds.
    Map<String, Object> args = new HashMap<>(2);
    if (rabbitBean.isDeadQueue()) {
      // Example: exchange "order" with routing "order.create" dead-letters to "dead-order" with
      // key "order.create".
      args.put("x-dead-letter-exchange", "dead-" + rabbitBean.getExchange());
      args.put("x-dead-letter-routing-key", rabbitBean.getRouting());
    }
    // durable:是否持久化,exclusive: 是否排他,autoDelete: 是否自动删除
    boolean durable = rabbitBean.isDurable();
    boolean exclusive = rabbitBean.isExclusive();
    boolean autoDelete = rabbitBean.isAutoDelete();
    // The broker rejects redeclaring an existing queue whose flags or arguments differ, so edits
    // to these fields conflict with queues already created.
    return new Queue(rabbitBean.getQueue(), durable, exclusive, autoDelete, args);
  }
}

/*
 * Integration tests against a local broker. They check that queues from the JSON config are
 * declared with their flags and dead-letter routing, that a bad config stops startup with the
 * expected root cause, that sent objects arrive JSON-encoded, and that a named connection reaches
 * its own virtual host. The shared context loads the application and the listeners, with the
 * config path and an extra connection named other set as properties, while start boots separate
 * contexts for other config paths.
 */
package com.ellerix.mq.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ellerix.mq.MqApplication;
import com.ellerix.mq.constants.RefreshEvent;
import com.ellerix.mq.sender.RabbitSender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 对本机 RabbitMQ（guest/guest，localhost:5672，另需虚拟主机 ellerix-test）测试
 */
@SpringBootTest(
    classes = {MqApplication.class, RabbitConfigTest.Listeners.class},
    properties = {
        "spring.rabbitmq.configPath=src/test/resources/mqcs.json",
        "spring.rabbitmq.multiple.other.virtual-host=ellerix-test"})
class RabbitConfigTest {

  // Static so that the listener bean created by Spring and the test methods share it: onEvent
  // fills it and the event test polls it.
  static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

  /** 测试用监听 */
  static class Listeners {

    /**
     * Records the enum name and the raw body, for example appInfoEvent followed by "appInfoEvent"
     * in quotes, which shows the body travelled as a JSON string.
     */
    @RabbitListener(queues = "test.event", containerFactory = "rabbitListenerContainerFactory")
    void onEvent(RefreshEvent event, Message message) {
      EVENTS.add(event.name() + " " + new String(message.getBody(), StandardCharsets.UTF_8));
    }

    @RabbitListener(queues = "test.order")
    void reject(Message message) {
      // Rejecting without requeue sends the message to the dead-letter queue configured for
      // test.order, which the startup test then reads.
      throw new AmqpRejectAndDontRequeueException("rejected");
    }
  }

  @Autowired
  RabbitAdmin rabbitAdmin;

  @Autowired
  RabbitSender rabbitSender;

  @Test
  void startupDeclaresConfiguredQueues() {
    // 以相同参数再次声明成功，参数不同时 broker 拒绝
    assertThat(rabbitAdmin.getQueueProperties("test.flags")).isNotNull();
    // Succeeds only if the config declared test.flags as non-durable, non-exclusive and
    // auto-delete; any mismatch makes the broker refuse and fails the test.
    rabbitAdmin.declareQueue(new Queue("test.flags", false, false, true));
    rabbitAdmin.declareQueue(new Queue("test.exclusive", true, true, false));
    // Purged first so that the receive below sees only the message from this run.
    rabbitAdmin.purgeQueue("test.order.dead", false);
    rabbitSender.send("test.order", "order", "dead letter");
    Message dead = rabbitAdmin.getRabbitTemplate().receive("test.order.dead", 10000);
    assertThat(dead).isNotNull();
    assertThat(new String(dead.getBody(), StandardCharsets.UTF_8)).isEqualTo("\"dead letter\"");
  }

  @Test
  void configErrorsStopStartup(@TempDir Path dir) throws Exception {
    Path malformed = Files.writeString(dir.resolve("malformed.json"), "[{");
    // 同名队列第二次声明参数不同，broker 拒绝
    Path refused = Files.writeString(dir.resolve("refused.json"), "[{\"queue\": \"test.refused\", "
        + "\"exclusive\": true}, {\"queue\": \"test.refused\", \"exclusive\": true, \"autoDelete\": true}]");
    assertThatThrownBy(() -> start("no/such/mqcs.json"))
        .hasRootCauseMessage("mq 配置文件异常，请检查配置的json 数据");
    assertThatThrownBy(() -> start(malformed.toString()))
        .hasRootCauseMessage("mq 配置文件异常，请检查配置的json 数据");
    assertThatThrownBy(() -> start(refused.toString()))
        .hasRootCauseMessage("队列配置异常，队列：test.refused");
    // An empty path is accepted: the context starts and then closes normally.
    start("").close();
  }

  @Test
  void sentMessageReachesListenerAsJson() throws Exception {
    rabbitSender.send("test.event", "event", RefreshEvent.appInfoEvent);
    assertThat(EVENTS.poll(10, TimeUnit.SECONDS)).isEqualTo("appInfoEvent \"appInfoEvent\"");
    // 另有 MessageConverter bean 时仍能启动
    start("", SimpleMessageConverter.class).close();
  }

  @Test
  void namedConnectionSendsToItsVirtualHost() {
    CachingConnectionFactory otherFactory = new CachingConnectionFactory("localhost");
    otherFactory.setVirtualHost("ellerix-test");
    RabbitAdmin otherAdmin = new RabbitAdmin(otherFactory);
    Queue queue = new Queue("test.vhost", false);
    for (RabbitAdmin admin : new RabbitAdmin[] {rabbitAdmin, otherAdmin}) {
      admin.declareQueue(queue);
      admin.purgeQueue("test.vhost", false);
    }
    // The empty exchange is the default exchange, which routes by queue name.
    rabbitSender.send("other", "", "test.vhost", "hello");
    assertThat(otherAdmin.getRabbitTemplate().receive("test.vhost", 10000)).isNotNull();
    // The copy in the default virtual host was purged above and must stay empty, which proves the
    // message went only to ellerix-test.
    assertThat(rabbitAdmin.getRabbitTemplate().receive("test.vhost")).isNull();
    assertThatThrownBy(() -> rabbitSender.send("missing", "", "test.vhost", "hello"))
        .hasMessageContaining("missing");
    otherFactory.destroy();
  }

  // Returns the running context as AutoCloseable so callers can close it; extra sources add beans,
  // such as a second MessageConverter.
  private static AutoCloseable start(String configPath, Class<?>... extraSources) {
    return new SpringApplicationBuilder(MqApplication.class)
        .sources(extraSources)
        .web(WebApplicationType.NONE)
        .run("--spring.rabbitmq.configPath=" + configPath);
  }
}

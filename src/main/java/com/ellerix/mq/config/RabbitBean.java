/*
 * Mutable holder for one queue definition from the queue config, filled through its setters; the
 * fields give the names of the queue, exchange and routing key plus the declaration flags.
 */
package com.ellerix.mq.config;

/**
 * 队列配置，对应配置文件中的一项
 */
public class RabbitBean {

  /** 队列名 */
  private String queue;
  /** 交换机名 */
  private String exchange;
  /** 路由键 */
  private String routing;
  /** 是否持久化 */
  private boolean durable = true;
  /** 是否排他 */
  private boolean exclusive;
  /** 是否自动删除 */
  private boolean autoDelete;
  /** 是否延迟交换机 */
  private boolean delayed;
  /** 是否配置死信 */
  private boolean deadQueue;

  public String getQueue() {
    return queue;
  }

  public void setQueue(String queue) {
    this.queue = queue;
  }

  public String getExchange() {
    return exchange;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public String getRouting() {
    return routing;
  }

  public void setRouting(String routing) {
    this.routing = routing;
  }

  /**
   * durable starts as true, so an entry that omits it yields a durable queue, while the other
   * flags start false and must be turned on explicitly.
   */
  public boolean isDurable() {
    return durable;
  }

  public void setDurable(boolean durable) {
    this.durable = durable;
  }

  public boolean isExclusive() {
    return exclusive;
  }

  public void setExclusive(boolean exclusive) {
    this.exclusive = exclusive;
  }

  public boolean isAutoDelete() {
    return autoDelete;
  }

  public void setAutoDelete(boolean autoDelete) {
    this.autoDelete = autoDelete;
  }

  public boolean isDelayed() {
    return delayed;
  }

  public void setDelayed(boolean delayed) {
    this.delayed = delayed;
  }

  public boolean isDeadQueue() {
    return deadQueue;
  }

  public void setDeadQueue(boolean deadQueue) {
    this.deadQueue = deadQueue;
  }
}

package com.ellerix.mq.constants;

/**
 * name() and valueOf() use these names exactly, so renaming changes every value stored or sent as
 * text.
 */
public enum RefreshEvent {

    /** routeFreshEvent */
    routeFreshEvent,
    /** ip black list event */
    ipBlackEvent,
    /** app info event */
    appInfoEvent,
    /** route limit event */
    routeLimitEvent,
    /** app permission event */
    appPermissionEvent;

    /** 路由事件通知的具体动作 */
    public enum RefreshEventAction {

        /** reload */
        reload,

        /** update */
        update,

        /** add item */
        add,

        /** remove item */
        remove,
        ;
    }
}

/*
 * Singleton that wraps a code, data and an error into an EventMessage and posts it on the default
 * EventBus. Subscribers receive it by that type and match on the code.
 */
package com.dalmetix.wallet.event;

import com.dalmetix.wallet.event.message.EventMessage;

import org.greenrobot.eventbus.EventBus;

public class EventPoster {
    private static EventPoster instance;

    public static EventPoster getInstance() {
        if (null == instance) {
            synchronized (EventPoster.class) {
                // The second check inside the lock keeps two racing threads from each creating an
                // instance.
                if (null == instance) {
                    instance = new EventPoster();
                }
            }
        }
        return instance;
    }

    private EventPoster() {
    }

    /**
     * 构造EventMessage并使用EventBus进行投递
     * @param code 消息代码，供订阅者进行匹配;
     * @param data 消息数据;
     * @param error 关联的异常;
     */
    public <T> void post(int code, T data, Throwable error) {
        EventBus.getDefault().post(new EventMessage<>(code, data, error));
    }
}

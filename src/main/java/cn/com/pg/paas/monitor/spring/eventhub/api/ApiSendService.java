/*
 * Sends any object as a JSON event to the api event hub through the inherited send path. It uses
 * the client bean qualified as apiEventHubClient, which may be absent.
 */
package cn.com.pg.paas.monitor.spring.eventhub.api;

import cn.com.pg.paas.monitor.spring.eventhub.AbstractEventHubSendService;

import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public final class ApiSendService extends AbstractEventHubSendService {
    /**
     * Stays null when no apiEventHubClient bean exists, since injection is optional. sendApi then
     * only logs a warning.
     */
    @Autowired(required = false)
    @Qualifier("apiEventHubClient")
    EventHubProducerAsyncClient apiEventHubAsyncClient;

    /**
     * Checks the client first, so the base class never gets a null client from this path.
     */
    public void sendApi(Object object) {
        if (apiEventHubAsyncClient != null) {
            super.send(object);
        } else {
            log.warn("paas monitor send api is disabled");
        }
    }

    /**
     * Used by the base class send to pick the hub. It can return null only when sendApi has
     * already skipped sending.
     */
    @Override
    protected EventHubProducerAsyncClient getEventHubClient() {
        return apiEventHubAsyncClient;
    }
}

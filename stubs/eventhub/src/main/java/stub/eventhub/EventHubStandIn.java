/*
 * Stand-in for the Azure Event Hubs service, for running the library here: an AMQP 1.0 listener on
 * localhost that the real azure-messaging-eventhubs producer client can send to when its connection
 * string ends in UseDevelopmentEmulator=true. It answers the $cbs token request, accepts every
 * delivery, and prints each event it receives as "HUB BODY" on standard output. Nothing is stored.
 */
package stub.eventhub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.codec.AMQPDefinedTypes;
import org.apache.qpid.proton.codec.DecoderImpl;
import org.apache.qpid.proton.codec.EncoderImpl;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.FlowController;
import org.apache.qpid.proton.reactor.Handshaker;
import org.apache.qpid.proton.reactor.Reactor;

public class EventHubStandIn extends BaseHandler {
    private static final String CBS = "$cbs";
    /** Message format of a batch: one data section per event, each an encoded AMQP message. */
    private static final int BATCH_FORMAT = 0x80013700;
    private static final long MAX_MESSAGE_SIZE = 1024 * 1024;

    private final DecoderImpl decoder = new DecoderImpl();
    private long replyTag;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5672;
        Reactor reactor = Proton.reactor();
        reactor.acceptor("localhost", port, new EventHubStandIn());
        System.out.println("Event Hubs stand-in listening on localhost:" + port);
        reactor.run();
    }

    EventHubStandIn() {
        AMQPDefinedTypes.registerAllTypes(decoder, new EncoderImpl(decoder));
        // This handler sees each event before these two, which open every endpoint and give credit.
        add(new Handshaker());
        add(new FlowController());
    }

    @Override
    public void onLinkRemoteOpen(Event event) {
        Link link = event.getLink();
        if (link instanceof Receiver && link.getLocalState() == EndpointState.UNINITIALIZED) {
            // The client takes this as the largest batch it may send; without it every send fails.
            link.setMaxMessageSize(UnsignedLong.valueOf(MAX_MESSAGE_SIZE));
        }
    }

    @Override
    public void onDelivery(Event event) {
        Delivery delivery = event.getDelivery();
        if (!(delivery.getLink() instanceof Receiver) || delivery.isPartial()) {
            return;
        }
        Receiver receiver = (Receiver) delivery.getLink();
        byte[] bytes = new byte[delivery.pending()];
        int length = receiver.recv(bytes, 0, bytes.length);
        receiver.advance();
        String address = receiver.getRemoteTarget().getAddress();
        if (CBS.equals(address)) {
            Message request = Message.Factory.create();
            request.decode(bytes, 0, length);
            replyToTokenRequest(receiver, request);
        } else {
            printEvents(address, ByteBuffer.wrap(bytes, 0, length), delivery.getMessageFormat() == BATCH_FORMAT);
        }
        delivery.disposition(Accepted.getInstance());
        delivery.settle();
    }

    /** Every token is taken: the reply goes on the link whose target is the request's reply-to. */
    private void replyToTokenRequest(Receiver cbs, Message request) {
        Sender replyLink = null;
        for (Link link = cbs.getSession().getConnection().linkHead(null, null); link != null; link = link.next(null, null)) {
            if (link instanceof Sender && link.getRemoteTarget() != null
                    && request.getReplyTo().equals(link.getRemoteTarget().getAddress())) {
                replyLink = (Sender) link;
            }
        }
        if (replyLink == null) {
            System.err.println("no reply link for " + request.getReplyTo());
            return;
        }
        Message reply = Message.Factory.create();
        reply.setCorrelationId(request.getMessageId());
        reply.setApplicationProperties(new ApplicationProperties(
                Map.<String, Object>of("status-code", 202, "status-description", "Accepted")));
        byte[] buffer = new byte[1024];
        int length = reply.encode(buffer, 0, buffer.length);
        Delivery delivery = replyLink.delivery(Long.toString(replyTag++).getBytes(StandardCharsets.US_ASCII));
        replyLink.send(buffer, 0, length);
        replyLink.advance();
        delivery.settle();
    }

    /**
     * A plain message's data section is the event body; in a batch each data section is a whole
     * encoded message whose own data section is the body.
     */
    private void printEvents(String hub, ByteBuffer transfer, boolean batch) {
        decoder.setByteBuffer(transfer);
        while (transfer.hasRemaining()) {
            Object section = decoder.readObject();
            if (!(section instanceof Data)) {
                continue;
            }
            Binary body = ((Data) section).getValue();
            if (batch) {
                Message event = Message.Factory.create();
                event.decode(body.getArray(), body.getArrayOffset(), body.getLength());
                body = ((Data) event.getBody()).getValue();
            }
            System.out.println(hub + " " + new String(body.getArray(), body.getArrayOffset(), body.getLength(),
                    StandardCharsets.UTF_8));
        }
    }
}

/*
 * Describes the print server's two remote calls to gRPC and builds client stubs for them. Each
 * MethodDescriptor pairs a full method name, made from SERVICE_NAME and the call's name, with nano
 * protobuf marshallers that parse bytes into a new message made by the given constructor
 * reference. Both stubs are made from a Channel with default CallOptions. The async stub offers
 * only the client-streaming Print call, and the blocking stub offers only the unary
 * GetPrintServices call. Both stub classes override build, so AbstractStub's with-methods, such as
 * withDeadline, return a copy of the same stub type carrying the new options.
 */
package com.telsatix.nano;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

/**
 * The print server's gRPC service: GetPrintServices(Empty) returns PrintServices, and
 * Print(stream PrintContent) returns one PrintResponse. Messages are those of {@link Print}.
 */
public final class ServerPrintServiceGrpc {

    /**
     * Prefix of every full method name: generateFullMethodName joins it to the call's name with a
     * slash, giving "ServerPrintService/Print". It must match the server's service name, or the
     * server answers UNIMPLEMENTED.
     */
    public static final String SERVICE_NAME = "ServerPrintService";

    private static final MethodDescriptor<Print.Empty, Print.PrintServices> GET_PRINT_SERVICES_METHOD =
            MethodDescriptor.<Print.Empty, Print.PrintServices>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetPrintServices"))
                    .setRequestMarshaller(NanoUtils.marshaller(Print.Empty::new))
                    .setResponseMarshaller(NanoUtils.marshaller(Print.PrintServices::new))
                    .build();

    /**
     * CLIENT_STREAMING: the client sends any number of PrintContent messages, and the server
     * answers with a single PrintResponse once the client has completed its side.
     */
    private static final MethodDescriptor<Print.PrintContent, Print.PrintResponse> PRINT_METHOD =
            MethodDescriptor.<Print.PrintContent, Print.PrintResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.CLIENT_STREAMING)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Print"))
                    .setRequestMarshaller(NanoUtils.marshaller(Print.PrintContent::new))
                    .setResponseMarshaller(NanoUtils.marshaller(Print.PrintResponse::new))
                    .build();

    /**
     * Only static members are meant to be used, so no instance can be made.
     */
    private ServerPrintServiceGrpc() {
    }

    public static MethodDescriptor<Print.Empty, Print.PrintServices> getGetPrintServicesMethod() {
        return GET_PRINT_SERVICES_METHOD;
    }

    public static MethodDescriptor<Print.PrintContent, Print.PrintResponse> getPrintMethod() {
        return PRINT_METHOD;
    }

    public static ServerPrintServiceStub newStub(Channel channel) {
        return new ServerPrintServiceStub(channel, CallOptions.DEFAULT);
    }

    public static ServerPrintServiceBlockingStub newBlockingStub(Channel channel) {
        return new ServerPrintServiceBlockingStub(channel, CallOptions.DEFAULT);
    }

    public static final class ServerPrintServiceStub extends AbstractStub<ServerPrintServiceStub> {
        private ServerPrintServiceStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ServerPrintServiceStub build(Channel channel, CallOptions callOptions) {
            return new ServerPrintServiceStub(channel, callOptions);
        }

        /**
         * Opens a new call and returns the observer the caller feeds PrintContent into. The caller
         * must call onCompleted on it before the one PrintResponse, or an error, reaches
         * responseObserver.
         */
        public StreamObserver<Print.PrintContent> print(StreamObserver<Print.PrintResponse> responseObserver) {
            return ClientCalls.asyncClientStreamingCall(getChannel().newCall(PRINT_METHOD, getCallOptions()), responseObserver);
        }
    }

    public static final class ServerPrintServiceBlockingStub extends AbstractStub<ServerPrintServiceBlockingStub> {
        private ServerPrintServiceBlockingStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected ServerPrintServiceBlockingStub build(Channel channel, CallOptions callOptions) {
            return new ServerPrintServiceBlockingStub(channel, callOptions);
        }

        public Print.PrintServices getPrintServices(Print.Empty request) {
            // Blocks the calling thread until the reply arrives. A failed call is thrown from here
            // as a StatusRuntimeException.
            return ClientCalls.blockingUnaryCall(getChannel(), GET_PRINT_SERVICES_METHOD, getCallOptions(), request);
        }
    }
}

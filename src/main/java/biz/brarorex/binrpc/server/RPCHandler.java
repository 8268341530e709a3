/*
 * Declares the one callback a binary RPC server calls to turn a method name and parameters into a
 * reply.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Vector;

/**
 * Executes a named method with its argument list, returning the reply value or throwing a fault.
 */
public interface RPCHandler {
    Object execute(String method, Vector params) throws RPCFault;
}

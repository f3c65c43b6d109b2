package app.context;

/**
 * The context a block is dispatched in; dispatchers get it along with the block.
 */
public interface ExecutionContext {
}

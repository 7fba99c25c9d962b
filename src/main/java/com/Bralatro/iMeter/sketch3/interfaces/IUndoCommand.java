package com.Bralatro.iMeter.sketch3.interfaces;

/**
 * Simple Interface that define familiar undo and redo operations for any class
 * that needs to implement Undo/Redo operations.
 * <p/>
 * Note that the {@link #canUndo()} and {@link #canRedo()} are helper methods
 * but they can be handled in the inner implementation of the command.
 * <p/>
 */
public interface IUndoCommand {

    /**
     * The undo operation itself. When this operation is called a command
     * should implement it's logic to "undo" all the changes made.
     */
    public abstract void undo();

    /**
     * The redo operation itself. When this operation is called a command should
     * implement it's logic to "do" all the changes made.
     */
    public abstract void redo();

    /**
     * Check if the command can be undo'd.
     */
    public abstract boolean canUndo();

    /**
     * Check if the command can be redo'd.
     */
    public abstract boolean canRedo();

    /**
     * Hook invoked when this command is removed from the undo stack.
     */
    public void onDeleteFromUndoStack();

    /**
     * Hook invoked when this command is removed from the redo stack.
     */
    public void onDeleteFromRedoStack();
}

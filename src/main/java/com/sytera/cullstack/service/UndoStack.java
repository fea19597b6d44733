package com.sytera.cullstack.service;

import java.util.ArrayDeque;
import java.util.Deque;

/** The program's one undo history. Used from the FX thread. */
public final class UndoStack {

    /** A reversible edit: {@code doAction} makes it, {@code undoAction} takes it back. */
    public record Command(Runnable doAction, Runnable undoAction, String label) {}

    private static final UndoStack INSTANCE = new UndoStack();

    private final Deque<Command> done = new ArrayDeque<>();
    private final Deque<Command> undone = new ArrayDeque<>();

    private UndoStack() {}

    public static UndoStack get() { return INSTANCE; }

    /** Runs the command's do-action and records it; whatever could be redone is dropped. */
    public void push(Command command) {
        command.doAction().run();
        done.push(command);
        undone.clear();
    }

    public void undo() {
        Command c = done.poll();
        if (c == null) return;
        c.undoAction().run();
        undone.push(c);
    }

    public void redo() {
        Command c = undone.poll();
        if (c == null) return;
        c.doAction().run();
        done.push(c);
    }
}

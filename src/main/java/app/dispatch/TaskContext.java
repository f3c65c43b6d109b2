package app.dispatch;

/**
 * What a queued task was submitted with; its name shows in task descriptions.
 */
public final class TaskContext {
    public final String name;

    public TaskContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

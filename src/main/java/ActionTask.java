/**
 * Abstract task with a fixed int id set at construction; subclasses supply handle, which takes
 * three strings and a ConnectionListener, and execute.
 */
public abstract class ActionTask {

    private final int id;

    public ActionTask(int id) {
        this.id = id;
    }

    public abstract void handle(String s, String s1, String s2,
                                ConnectionListener connectionlistener);

    public abstract void execute();

    public int getId() {
        return id;
    }

}

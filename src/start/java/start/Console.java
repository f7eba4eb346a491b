/*
 * The start command's loop (the script "start" at the project root runs it): starts the phone (Phone.start) and runs the commands typed on
 * standard input, or those of the script file given as argument, one a line. "quit" or the end of input stops.
 */
package start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Console extends Phone {
    @Test
    public void console() throws Exception {
        String script = System.getProperty("phone.script");
        BufferedReader in = new BufferedReader(new InputStreamReader(script == null ? System.in : new FileInputStream(script), "UTF-8"));
        boolean prompt = script == null && System.console() != null;
        System.out.println("starting the phone ...");
        start();
        System.out.print(run("screen") + (prompt ? "> " : ""));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit") || line.trim().equals("exit")) break;
            if (script != null && !line.trim().isEmpty()) System.out.println("> " + line.trim());
            System.out.print(run(line) + (prompt ? "> " : ""));
            System.out.flush();
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("phone.script", args[0]);
        Result r = new JUnitCore().run(Console.class);
        for (Failure f : r.getFailures()) System.out.println("the phone stopped: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}

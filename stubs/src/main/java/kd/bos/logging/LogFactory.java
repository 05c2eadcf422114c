// Stand-in for the platform's log factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            System.err.println("[INFO] " + name + " - " + msg);
        }

        @Override
        public void info(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int used = 0;
            int at;
            while (used < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            info(sb.toString());
            if (used < args.length && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void error(String msg) {
            System.err.println("[ERROR] " + name + " - " + msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            error(msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}

package renranix.com;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import renranix.pri.WebappConfig;

//This class establishes the scope of web-application, and is used
//to deal with web-context properly.

public final class ApplicationListener implements ServletContextListener
{
    /**
     * Runs once at application start; WebappConfig receives the servlet context before
     * UserHttpSess.init() runs, and shutdown releases only WebappConfig.
     */
    public void contextInitialized(ServletContextEvent event)
    {
        System.out.println("----- before contextCreated");
        WebappConfig.contextInitialized(event);
        UserHttpSess.init();
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        WebappConfig.destroy();
        System.out.println("----- after contextDestroyed");
    }

}

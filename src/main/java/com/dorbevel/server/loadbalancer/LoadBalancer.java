/*
 * Runs a standalone HTTP load balancer. main parses the switches into a LoadBalancerConfig, starts
 * the cluster listener and task manager, then builds and starts a LoadBalancer, whose run loop
 * accepts client sockets and hands each one to a pooled handler. The constructor wires a
 * ClusterRouter with a selection policy and the configured islands, and it registers an "islands"
 * service so cluster messages can add or remove servers through addServer and removeServer.
 * Handlers are reused through two array-backed stacks that grow by doubling and never shrink.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.ClusterListener;
import com.dorbevel.ClusterMessageListener;
import com.dorbevel.ClusterRouter;
import com.dorbevel.HttpProxyHandler;
import com.dorbevel.Island;
import com.dorbevel.LoadBalancerSelector;
import com.dorbevel.LoadBalancerTask;
import com.dorbevel.LoadBalancerWaiter;
import com.dorbevel.ProxyChannel;
import com.dorbevel.TaskManager;
import com.dorbevel.ThreadPool;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import javax.jms.JMSException;

public class LoadBalancer implements Runnable
{
    private LoadBalancerConfig config;
    private ServerSocket serverSocket;
    private ThreadPool threadGroup;
    private ClusterListener channel;
    private ClusterMessageListener islandRegistry;
    private TaskManager lifecycle;
    /**
     * Set to true in initFields, then overwritten in the constructor with the keep-alive setting.
     * isActive returns this value.
     */
    private boolean active;
    public boolean debugMode;
    public ClusterRouter core;
    /**
     * Number of idle handlers in httpHandlerPool. Only slots 0 to count-1 hold reusable handlers.
     * socketHandlerCount plays the same role for socketHandlerPool.
     */
    private int httpHandlerCount;
    private HttpProxyHandler[] httpHandlerPool;
    private int socketHandlerCount;
    private ProxyChannel[] socketHandlerPool;

    /**
     * Writes the message to stderr and the usage text to stdout.
     */
    public static void printUsage(String message)
    {
        System.err.println(message);
        System.out.println("Usage:");
        System.out.println("-config - path to the load-balancer.xml config file, the default is config/load-balancer.xml");
        System.out.println("-host - host/address to listen to for HTTP connections");
        System.out.println("-port - port to listen to for HTTP connections");
        System.out.println("-dontUseSessionID - specifies the balancer not to scan for Servlet session IDs as a means of identifying clients (useful when for instance balancing SSL sites)");
        System.out.println("-dontUseIP - specifies the balancer not to route connections based on IP if no session exists/is scanned for");
        System.out.println("-dontUseKeepAlives - specifies the balancer not to maintain keep-alives. This is useful if number of open sockets/used threads is a problem on the balancer but it will increase network traffic and CPU usage (and slow down client requests).");
        System.out.println("-minimumIsland - the minimum island to add to alive servers list, useful when using several balancer instances");
        System.out.println("-maximumIsland - the maximum island to add to alive servers list, useful when using several balancer instances");
        System.out.println("-selectiontype - how to select servers, the default is random, options are: 'random', 'first'");
    }

    public static void main(String[] args)
        throws UnknownHostException, JMSException, IOException
    {
        // These are created before argument parsing so that every early-exit path can shut the
        // channel down.
        ThreadPool threadgroup = new ThreadPool(Thread.currentThread().getThreadGroup(), false);
        ClusterListener channel = new ClusterListener(null, InetAddress.getByName("230.0.0.2"), 27512, 0L);
        TaskManager lifecycle = new TaskManager(threadgroup);
        try
        {
            // "-config" is only recognized as the very first switch, so parsing of the remaining
            // switches starts after it and its value.
            int i = 0;
            String configPath = "config/load-balancer.xml";
            if(args.length >= 2 && args[0].equalsIgnoreCase("-config"))
            {
                configPath = args[1];
                i += 2;
            }
            LoadBalancerConfig config = new LoadBalancerConfig();
            // A missing config file is not an error. The defaults of LoadBalancerConfig are kept
            // and may be overridden by the switches.
            if(new File(configPath).exists())
                config.load((new File(configPath)).toURL());
            boolean debug = false;
            // Options that take a value first check that one remains, then consume it with
            // args[i++]. For example, args ["-port"] leaves i=1 equal to the length, so the usage
            // text is printed and the process exits.
            while(i < args.length) 
            {
                String option = args[i++];
                if(option.equals("-host"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected hostname");
                        channel.shutdown();
                        System.exit(1);
                    }
                    config.setHost(args[i++]);
                } else
                if(option.equalsIgnoreCase("-dontUseSessionID"))
                    config.setUseSessionID(false);
                else
                if(option.equalsIgnoreCase("-dontUseKeepAlives"))
                    config.setUseKeepAlives(false);
                else
                if(option.equalsIgnoreCase("-?"))
                {
                    printUsage("");
                    channel.shutdown();
                    System.exit(1);
                } else
                if(option.equalsIgnoreCase("-dontUseIP"))
                    config.setUseIP(false);
                else
                if(option.equalsIgnoreCase("-debug"))
                    debug = true;
                else
                if(option.equals("-config"))
                {
                    printUsage("-config switch must appear first in the list of switches");
                    channel.shutdown();
                    System.exit(1);
                } else
                if(option.equals("-port"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected port number");
                        channel.shutdown();
                        System.exit(1);
                    }
                    // A non-numeric value throws NumberFormatException. Only
                    // InstantiationException is caught below, so this propagates out of main.
                    config.setPort(Integer.parseInt(args[i++]));
                } else
                if(option.equalsIgnoreCase("-minimumIsland"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected island ID");
                        channel.shutdown();
                        System.exit(1);
                    }
                    config.setMinimumIsland(Integer.parseInt(args[i++]));
                } else
                if(option.equalsIgnoreCase("-maximumIsland"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected island ID");
                        channel.shutdown();
                        System.exit(1);
                    }
                    config.setMaximumIsland(Integer.parseInt(args[i++]));
                } else
                if(option.equalsIgnoreCase("-selectiontype"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected selection type");
                        channel.shutdown();
                        System.exit(1);
                    }
                    config.setSelectionAlgorithm(args[i++]);
                } else
                if(option.equalsIgnoreCase("-clientSocketTimeout"))
                {
                    if(i == args.length)
                    {
                        printUsage("Expected client socket Timeout");
                        channel.shutdown();
                        System.exit(1);
                    }
                    config.setClientSocketTimeout(Integer.parseInt(args[i++]));
                } else
                {
                    // An unknown switch also stops the task manager and the thread pool. The other
                    // error paths only shut the channel.
                    printUsage((new StringBuffer()).append("Unexpected switch: ").append(option).toString());
                    lifecycle.stop();
                    threadgroup.shutdown();
                    channel.shutdown();
                    System.exit(1);
                }
            }
            // The channel and task manager run before the balancer is built, so its constructor
            // registers its task and the "islands" service on components that are already running.
            threadgroup.launch(channel);
            lifecycle.start();
            (new LoadBalancer(config, channel, threadgroup, lifecycle, debug)).start();
            System.out.println("Balancer initialized...");
        }
        catch(InstantiationException instantiationexception)
        {
            // Reached when the constructor fails, for example when the listen socket cannot be
            // bound. The channel and thread pool are shut down and main returns.
            System.err.println((new StringBuffer()).append("Error starting balancer: ").append(instantiationexception.getMessage()).toString());
            channel.shutdown();
            threadgroup.shutdown();
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public int getPort()
    {
        return config.getClientSocketTimeout();
    }

    public void resetCore()
    {
        core.expireSessions();
    }

    /**
     * Servers whose island j falls outside the configured [minimum, maximum] range are ignored.
     * For example, with range 1 to 3, island 5 is dropped. Otherwise the address, i, j and l are
     * passed to the router.
     */
    public synchronized void addServer(String args[], InetAddress inetaddress, int i, int j, long l)
    {
        if(j < config.getMinimumIsland() || j > config.getMaximumIsland())
            return;
        core.registerServer(inetaddress, i, j, l);
    }

    /**
     * No island range check happens here, so removal is forwarded to the router for any island.
     */
    public synchronized void removeServer(String args[], InetAddress inetaddress, int i, int j)
    {
        core.unregisterServer(inetaddress, i, j);
    }

    /**
     * Runs run() on a thread from the pool given to the constructor.
     */
    public void start()
    {
        threadGroup.launch(this);
    }

    public ThreadPool getThreadPool()
    {
        return threadGroup;
    }

    /**
     * Delegates to the router's connect with the address, byte string and object. This may block,
     * hence InterruptedException.
     */
    public Socket acquireSocket(ByteString byteStrings[], InetAddress inetaddress, ByteString bytestring, Object obj)
        throws InterruptedException
    {
        return core.connect(inetaddress, bytestring, obj);
    }

    /**
     * Accepts connections forever. An IOException from accept or from starting a handler is
     * swallowed and the loop continues. disableCache holds the use-session-ID setting, so session
     * scanning routes sockets to HttpProxyHandler and otherwise to ProxyChannel.
     */
    public void run()
    {
        do
            try
            {
                Socket socket = serverSocket.accept();
                if(core.disableCache)
                    borrowHttpHandler().start(socket);
                else
                    borrowSocketHandler().start(socket);
            }
            catch(IOException e) { }
        while(true);
    }

    /**
     * Pops the most recently released handler, or creates a new one bound to this balancer when
     * the pool is empty.
     */
    public synchronized HttpProxyHandler borrowHttpHandler()
    {
        if(httpHandlerCount > 0)
            return httpHandlerPool[--httpHandlerCount];
        else
            return new HttpProxyHandler(this);
    }

    public synchronized void releaseHttpHandler(HttpProxyHandler httpproxyhandler)
    {
        // When the array is full it doubles in size before the push. For example, 16 stored
        // handlers grow the array to 32, and the new one goes into slot 16.
        if(httpHandlerCount >= httpHandlerPool.length)
        {
            HttpProxyHandler[] grownPool = new HttpProxyHandler[httpHandlerPool.length * 2];
            System.arraycopy(httpHandlerPool, 0, grownPool, 0, httpHandlerPool.length);
            httpHandlerPool = grownPool;
        }
        httpHandlerPool[httpHandlerCount++] = httpproxyhandler;
    }

    public synchronized ProxyChannel borrowSocketHandler()
    {
        // Same stack discipline as the HTTP pool, applied to ProxyChannel handlers.
        if(socketHandlerCount > 0)
            return socketHandlerPool[--socketHandlerCount];
        else
            return new ProxyChannel(this);
    }

    public synchronized void releaseSocketHandler(ProxyChannel proxychannel)
    {
        // Doubles the array when full, exactly as releaseHttpHandler does.
        if(socketHandlerCount >= socketHandlerPool.length)
        {
            ProxyChannel[] grownPool = new ProxyChannel[socketHandlerPool.length * 2];
            System.arraycopy(socketHandlerPool, 0, grownPool, 0, socketHandlerPool.length);
            socketHandlerPool = grownPool;
        }
        socketHandlerPool[socketHandlerCount++] = proxychannel;
    }

    /**
     * Runs first in the constructor so that the router exists before configuration values are
     * copied into it. Both pools start with 16 slots.
     */
    private final void initFields()
    {
        active = true;
        core = new ClusterRouter(this, null);
        httpHandlerPool = new HttpProxyHandler[16];
        socketHandlerPool = new ProxyChannel[16];
    }

    public LoadBalancer(LoadBalancerConfig loadbalancerconfig, ClusterListener clusterlistener, ThreadPool threadpool, TaskManager taskmanager, boolean debug)
        throws InstantiationException
    {
        initFields();
        config = loadbalancerconfig;
        debugMode = debug;
        channel = clusterlistener;
        threadGroup = threadpool;
        // The router flags are taken from the config: disableCache from the session-ID setting and
        // useIpRouting from the IP setting.
        core.disableCache = loadbalancerconfig.isUseSessionID();
        core.useIpRouting = loadbalancerconfig.isUseIP();
        active = loadbalancerconfig.isUseKeepAlives();
        lifecycle = taskmanager;
        taskmanager.addTask(new LoadBalancerTask(this));
        // An exact, case-sensitive "first" selects LoadBalancerWaiter. Any other value, including
        // "random", selects LoadBalancerSelector.
        if(loadbalancerconfig.getSelectionAlgorithm().equals("first"))
            core.setPolicy(new LoadBalancerWaiter());
        else
            core.setPolicy(new LoadBalancerSelector());
        List list = loadbalancerconfig.getIslands();
        for(int i = 0; i < list.size(); i++)
            core.addIsland((Island)list.get(i), false);

        // The policy is initialized with this balancer after all configured islands have been
        // added to the router.
        core.getPolicy().init(this);
        islandRegistry = new ClusterMessageListener("islands", this);
        clusterlistener.addService("islands", islandRegistry);
        try
        {
            // Listens with a backlog of 30 on the configured address and port. Binding happens
            // last, so the task and the "islands" service are already registered if this fails.
            // The failure is rethrown as InstantiationException naming the address:port.
            serverSocket = new ServerSocket(loadbalancerconfig.getPort(), 30, loadbalancerconfig.getAddress());
        }
        catch(IOException ioexception)
        {
            throw new InstantiationException((new StringBuffer()).append("Error listening for HTTP/HTTPS connections at ").append(loadbalancerconfig.getAddress()).append(':').append(loadbalancerconfig.getPort()).append(": ").append(ioexception.getMessage()).toString());
        }
    }
}

/*
 * Collects an SQL string and positional parameters, then runs it as a query or an update, either
 * on the calling thread or on a cached thread pool that each builder creates for itself. Queries
 * prepare a fresh statement, bind the parameters in insertion order and return the result set
 * paired with a close action. The async query path maps that result set with a caller function,
 * hands the value to a consumer and only then runs the close action. Updates prepare into the
 * statement field, bind through initParameters, execute and close in a finally block, reporting
 * success as a boolean. Parameters are read when the statement runs, so they must all be added
 * before any execute call.
 */
package de.evletor.bungeesystem.sql;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import de.evletor.bungeesystem.BungeeSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class SQLBuilder {

    /**
     * Each builder owns its own cached pool, so its async query, transform and callbacks all run
     * on threads of this pool.
     */
    private final ListeningExecutorService THREAD_POOL = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    private final String sql;
    private PreparedStatement statement;
    private final MySQL mySQL;
    /**
     * Bound in insertion order, so the first added parameter fills the first placeholder.
     */
    private final List<Object> paramenters = Lists.newArrayList();

    /**
     * The connection holder is read from the static field at construction; updates use it, while
     * queries go through getConnection.
     */
    public SQLBuilder(String sql) {
        this.sql = sql;
        this.mySQL = BungeeSystem.mySQL;
    }

    /**
     * Returns this so calls chain, e.g. new SQLBuilder("... WHERE a = ? AND b =
     * ?").addParameters(x).addParameters(y) binds x to the first ? and y to the second.
     */
    public SQLBuilder addParameters(final Object parameter) {
        this.paramenters.add(parameter);
        return this;
    }

    /**
     * Runs on the caller's thread and discards the true/false result, so a failure shows only as a
     * printed stack trace.
     */
    public void updateSync() {
        this.update();
    }

    /**
     * The caller owns the returned result set and must close it, which also closes its statement,
     * because the paired close action is dropped here. This returns null if the query failed.
     */
    public ResultSet querySync() {
        Tuple<ResultSet, Runnable> tuple = this.query();
        return tuple.getOne();
    }

    /**
     * JDBC indices start at 1, so list position i goes to index i + 1; with two parameters this
     * calls setObject(1, first) and then setObject(2, second). An SQLException stops binding the
     * remaining parameters, and update still calls executeUpdate afterwards.
     */
    private void initParameters() {
        try {
            //SETTING THE STATEMENT/QUERY PARAMETERS
            for (int i = 0; i < paramenters.size(); i++)
                this.statement.setObject(i + 1, this.paramenters.get(i));
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * The query runs on the pool, and transform applies function to its result set while keeping
     * the close action beside the mapped value. Because the close action runs right after the
     * consumer, function must copy out everything it needs. If the query caught an SQLException,
     * function receives a null result set.
     */
    public <T> void executeQueryAsync(final Function<ResultSet, T> function, final Consumer<T> consumer) {
        ListenableFuture<Tuple<ResultSet, Runnable>> f = this.queryAsync();
        ListenableFuture<Tuple<T, Runnable>> futureQueryResult = Futures.transform(f,
                queryResult -> Tuple.of(function.apply(queryResult.getOne()), queryResult.getTwo()), this.getTHREAD_POOL());
        Futures.addCallback(futureQueryResult, new FutureCallback<Tuple<T, Runnable>>() {
            @Override
            public void onSuccess(Tuple<T, Runnable> result) {
                consumer.accept(result.getOne());
                result.getTwo().run();
            }

            @Override
            public void onFailure(Throwable t) {
                // Reached when the future fails, for example when function throws, and the
                // consumer then gets null instead of a value.
                consumer.accept(null);
            }
        }, this.getTHREAD_POOL());
    }

    /**
     * The consumer gets true when the update executed, false when it caught an SQLException, and
     * null only if the future itself failed.
     */
    public void executeUpdateAsync(final Consumer<Boolean> consumer) {
        ListenableFuture<Boolean> f = this.updateAsync();
        Futures.addCallback(f, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                consumer.accept(result);
            }

            @Override
            public void onFailure(Throwable t) {
                consumer.accept(null);
            }
        }, this.getTHREAD_POOL());
    }

    /**
     * The returned future is dropped, so the outcome is never observed.
     */
    public void executeUpdateAsync() {
       this.updateAsync();
    }

    private ListenableFuture<Tuple<ResultSet, Runnable>> queryAsync() {
        return this.getTHREAD_POOL().submit(this::query);
    }

    private ListenableFuture<Boolean> updateAsync() {
        return this.getTHREAD_POOL().submit(this::update);
    }

    private Tuple<ResultSet, Runnable> query() {
        // The holders let the close lambda below reach the statement and result set that are
        // assigned inside the try.
        final AtomicReference<PreparedStatement> preparedStatement = new AtomicReference<>(null);
        final AtomicReference<ResultSet> resultSet = new AtomicReference<>(null);
        try {
            preparedStatement.set(getConnection().prepareStatement(this.sql));
            // Closing the result set then closes the statement too, for callers of querySync.
            preparedStatement.get().closeOnCompletion();
            int count = 1;
            for (Object parameter : this.paramenters) {
                preparedStatement.get().setObject(count, parameter);
                ++count;
            }
            resultSet.set(preparedStatement.get().executeQuery());
            // The close action closes the result set and then the statement; executeQueryAsync
            // runs it after the consumer, while querySync drops it.
            return Tuple.of(resultSet.get(), () -> {
                try {
                    resultSet.get().close();
                    preparedStatement.get().close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            // On failure the result set is null and the close action does nothing, so a caller can
            // run it without checking.
            return Tuple.of(null, () -> {
            });
        }
    }

    private boolean update() {
        try {
            // Only the update path uses this statement; queries prepare their own. If preparing
            // fails, the error is printed and false is returned.
            this.statement = this.mySQL.getConnection().prepareStatement(this.sql);
            initParameters();
            this.statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after both success and failure, so every update attempt ends by closing the
            // statement it last prepared.
            try {
                if (this.statement != null) {
                    this.statement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public ListeningExecutorService getTHREAD_POOL() {
        return this.THREAD_POOL;
    }

    /**
     * Uses the MySQL singleton rather than the mySQL field taken in the constructor.
     */
    public Connection getConnection() {
        return MySQL.getInstance().getConnection();
    }

    /**
     * Pairs a value with a second value, here a result set or mapped value with its close action;
     * equals and hashCode compare both slots by value, and two null slots count as equal.
     */
    private static final class Tuple<O, T> {
        private O one;
        private T two;

        public Tuple(O one, T two) {
            this.one = one;
            this.two = two;
        }

        static <O, T> Tuple<O, T> of(O one, T two) {
            return new Tuple<>(one, two);
        }

        public O getOne() {
            return this.one;
        }

        public T getTwo() {
            return this.two;
        }

        public void setOne(O one) {
            this.one = one;
        }

        public void setTwo(T two) {
            this.two = two;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Tuple)) return false;
            final Tuple<?, ?> other = (Tuple<?, ?>) o;
            final Object this_one = this.getOne();
            final Object other_one = other.getOne();
            if (this_one == null ? other_one != null : !this_one.equals(other_one)) return false;
            final Object this_two = this.getTwo();
            final Object other_two = other.getTwo();
            if (this_two == null ? other_two != null : !this_two.equals(other_two)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // With both slots null the result is (1 * 59 + 43) * 59 + 43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object one = this.getOne();
            result = result * PRIME + (one == null ? 43 : one.hashCode());
            final Object two = this.getTwo();
            result = result * PRIME + (two == null ? 43 : two.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SQLBuilder.Tuple(one=" + this.getOne() + ", two=" + this.getTwo() + ")";
        }
    }

}

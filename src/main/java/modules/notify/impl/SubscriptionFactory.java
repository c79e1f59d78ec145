/*
 * Turns text requests of the form '<service number> <rest>' into subscriptions. The number indexes
 * the classes table. construct builds a new entity of that class from the rest, label produces a
 * display name, and find looks up a stored subscription by address and the rest of the request.
 */
package modules.notify.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.NameCache;

import db.Query;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.cup.impl.TeamImpl;
import modules.notify.iface.Subscription;

public class SubscriptionFactory
{

    @Cached( Taints.subscription )
    private static final Query getSubscription = new Query( SubscriptionFactory.class, 0,
            "SELECT * " +
                    "FROM entityView_subscriptions " +
                    "WHERE address ='%s' AND request='%s'" );

    /**
     * Index 1 is a time subscription and 2 a team subscription; slot 0 holds null, and any index
     * at or past the length is rejected as TooLargeServiceNumber.
     */
    @SuppressWarnings( "unchecked" )
    private static Class<SubscriptionImpl>[] classes =
            new Class[] {
                    null,
                    TimeSubscriptionImpl.class,
                    TeamSubscriptionImpl.class,
            };

    public static Subscription construct( String request, Language language ) throws SubscriptionException
    {
        String[] parts = request.split( " " );
        if( Util.isNumeric( parts[0] ) )
        {
            int classId = new Integer( parts[0] );
            if( classId >= classes.length )
            {
                throw new SubscriptionException( SubscriptionException.Reason.TooLargeServiceNumber );
            }
            if( parts.length > 1 )
            {
                // Strips the number and one space, e.g. '2 17?goals' leaves '17?goals'; with a
                // second space, '2  17' leaves ' 17'.
                request = request.substring( parts[0].length() + 1 );
            }
            else
            {
                request = "";
            }
            Class<SubscriptionImpl> c = classes[classId];
            Subscription s = EntityFactory.construct( c, request, language );
            return s;
        }
        throw new SubscriptionException( SubscriptionException.Reason.NotNumericServiceNumber );
    }

    public static String label( String request, Language language ) throws SubscriptionException
    {
        String[] parts = request.split( " " );
        if( Util.isNumeric( parts[0] ) )
        {
            int classId = new Integer( parts[0] );
            if( classId >= classes.length )
            {
                throw new SubscriptionException( SubscriptionException.Reason.TooLargeServiceNumber );
            }
            if( parts.length > 1 )
            {
                request = request.substring( parts[0].length() + 1 );
            }
            else
            {
                request = "";
            }
            if( classId == 2 )
            {
                // The team id is the text before the first '?', so '17?goals' gives 17. An empty
                // or non-numeric rest, such as the one left by a bare '2', makes parseInt throw
                // NumberFormatException.
                int teamId = Integer.parseInt( request.split( "\\?" )[0] );

                return NameCache.me().getName( teamId, TeamImpl.class, language.getId(), "<*'team_simple'*>" );
            }
            // Every service other than 2 gets the fixed label 'something'.
            return "something";
        }
        throw new SubscriptionException( SubscriptionException.Reason.NotNumericServiceNumber );
    }

    public static Subscription find( String address, String request )
    {
        // Unlike construct, this strips the first word without checking it, so the stored request
        // matched here is the rest after the service number.
        String[] parts = request.split( " " );
        if( parts.length > 1 )
        {
            request = request.substring( parts[0].length() + 1 );
        }
        else
        {
            request = "";
        }
        return getSubscription.getEntity( address, request );
    }

}

/*
 * Lets a team book shop products and lists what it has booked. The parent resource supplies the
 * team wrapper through setPostWrapper. GET form lists every product of the shopping sub-form
 * together with its variants. PUT book/{productId} takes a map from variant id to quantity, checks
 * all entries first, and then applies them. GET on the root lists the non-removed bookings that
 * have a positive quantity, sorted by product name and then by variant name.
 */
package modules.web.core.rest.reg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.regman.collection.PostCollection;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.storer.SideEffects;

public class TeamProductsResource
{
   @Context
   WebRequest wr;
   
   private TeamSubPostWrapper tspw;

   public void setPostWrapper(TeamSubPostWrapper tspw)
   { this.tspw = tspw; }
   
   /**
    * One booked variant as sent to the client, with the ids of its club post and team so it can be
    * located.
    */
   public static class ExternalTeamProductBooking
   {
      public int regClubPostId;
      public int teamId;
      
      public int productId, variantId;
      public String productName, variantName;
      public int bookings;

      private double price, totalPrice;

      public static ExternalTeamProductBooking make(ShoppingSubPostWrapper sspw, WebRequest wr)
      {
         ExternalTeamProductBooking e = new ExternalTeamProductBooking();
         // A shopping sub-post's parent is the team post, and that post's parent is the club post.
         e.regClubPostId = sspw.getParent().getParent().getPost().getId();
         e.teamId = sspw.getParent().getPost().getId();
         
         ShopProductVariant variant = sspw.getVariant();
         e.productId = variant.getProductId();
         e.productName = variant.getProduct().getNameString();
         
         e.variantId = variant.getId();
         e.variantName = variant.getNameString();
         
         e.bookings = sspw.getQuantity();
         e.price = variant.getPrice();
         // The total is unit price times quantity, e.g. 12.5 × 4 = 50.0.
         e.totalPrice = e.price * e.bookings;
         
         return e;
      }
      
      
   }

   /**
    * The template's placeholders are filled from the fields of the same names: regClubPostId,
    * teamId and id.
    */
   @ExternalPath("reg/{regClubPostId}/teams/{teamId}/products/book/{id}")
   public static class ExternalProduct
   {
      public int regClubPostId;
      public int teamId;
      
      public int id;
      public String name;
      public List<ExternalProductVariant> variants = new ArrayList<ExternalProductVariant>();
      @ExternalPath
      public String url;
      
      /**
       * The club post id comes from the team's parent post; the variants are copied in the
       * product's own order.
       */
      public ExternalProduct(ShopProduct product, TeamSubPostWrapper tspw)
      {
         this.regClubPostId = tspw.getParent().getPost().getId();
         this.teamId = tspw.getPost().getId();
         
         this.id = product.getId();
         this.name = product.getNameString();
         
         for (ShopProductVariant variant : product.getVariants())
            this.variants.add(new ExternalProductVariant(variant));
      }
   }
   
   public static class ExternalProductVariant
   {
      public int id;
      public String name;
      public double price;
      
      public ExternalProductVariant(ShopProductVariant variant)
      {
         this.id = variant.getId();
         this.name = variant.getNameString();
         this.price = variant.getPrice();
      }
   }
   
   @ExternalPath
   public static class ExternalTeamProductForm
   {
      public List<ExternalProduct> products = new ArrayList<ExternalProduct>();
   }
   
   @GET @Path("form")
   public ExternalTeamProductForm getForm()
   {
      // The product list comes from the shopping sub-form that belongs to the team sub-form of the
      // club's form.
      ExternalTeamProductForm form = new ExternalTeamProductForm();
      for (ShopProduct p : tspw.getParent().getForm().getTeamSubForm().getShoppingSubForm().getProducts())
         form.products.add(new ExternalProduct(p, tspw));
      return form;
   }
   
   @PUT @Path("book/{productId}")
   @SideEffects({"../..", "../../../../../", "../../../../../economy"})
   public void book(@PathParam("productId") final int productId, Map<Integer, Integer> variantBookings)
   {
      RESTUtil.auth(wr, tspw);
      
      ShopProduct product = EntityFactory.get(productId, ShopProductImpl.class);
      if (product == null)
         throw new WebApplicationException(Response.Status.BAD_REQUEST);
      
      if (variantBookings == null)
         throw new WebApplicationException(Response.Status.BAD_REQUEST);
      
      // Every entry is checked before any booking changes: each variant must exist and must belong
      // to the product in the path. A single bad entry rejects the whole request with 400.
      for (Map.Entry<Integer, Integer> entry : variantBookings.entrySet())
      {
         int variantId = entry.getKey(),
               quantity = entry.getValue();
         
         ShopProductVariant variant = EntityFactory.get(variantId, ShopProductVariantImpl.class);

         if (variant == null)
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
         if (variant.getProductId() != productId)
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }
      
      // only do modifications if all the information is correct
      for (Map.Entry<Integer, Integer> entry : variantBookings.entrySet())
      {
         int variantId = entry.getKey(),
               quantity = entry.getValue();

         ShopProductVariant variant = EntityFactory.get(variantId, ShopProductVariantImpl.class);
         
         // A positive quantity is set on the sub-post that addShopping returns for the variant. A
         // quantity of zero or less removes the variant's non-removed booking if there is one. For
         // example, {7: 2, 8: 0} books two of variant 7 and drops any booking of variant 8.
         if (quantity > 0)
         {
            ShoppingSubPostWrapper sspw = tspw.addShopping(variant);
            sspw.setQuantity(quantity);
         }
         else
         {
            ShoppingSubPostWrapper sspw = tspw.findShopping(variant, "!removed");
            if (sspw != null)
            {
               // The quantity is zeroed before removal, so the post no longer counts in getPosts
               // even if it is still seen as present.
               sspw.setQuantity(0);
               tspw.removeShopping(sspw);
            }
         }
      }
   }
   
   @GET
   public List<ExternalTeamProductBooking> getPosts()
   {
      List<ExternalTeamProductBooking> list = new ArrayList<ExternalTeamProductBooking>();
      
      // Removed posts are excluded here, and posts with a quantity of zero or less are skipped in
      // the loop.
      PostCollection<ShoppingSubPostWrapper> posts = tspw.getShoppingPosts().without("removed");
      for (ShoppingSubPostWrapper sspw : posts)
         if (sspw.getQuantity() > 0)
            list.add(ExternalTeamProductBooking.make(sspw, wr));
      
      Collections.sort(list, new Comparator<ExternalTeamProductBooking>() {
         @Override
         public int compare(ExternalTeamProductBooking o1, ExternalTeamProductBooking o2)
         {
            // Bookings are ordered by product name, and by variant name within the same product.
            int r = o1.productName.compareTo(o2.productName);
            if (r == 0)
            {
               r = o1.variantName.compareTo(o2.variantName);
            }
            return r;
         }
      });
      
      return list;
   }
   
   
}

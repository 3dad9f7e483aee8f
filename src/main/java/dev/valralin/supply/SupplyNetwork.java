/*
 * Keeps nine-slot depots and single-item supply routes between them, both in insertion order, and
 * moves stock along each route over a number of ticks. Routes are created through owner-checked
 * methods. `tick` then advances each route in one of two ways. A loaded route counts down its
 * travel and inserts its cargo on arrival. An empty route decides whether to load a new batch,
 * from the destination's shortfall, the cargo already heading there and the source's reserve.
 * State-changing calls run the `dirty` callback so a holder can persist. `save` and `load`
 * round-trip everything through NBT, and `load` re-checks the limits and the cross-field
 * invariants.
 */
package dev.valralin.supply;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Deterministic depot-to-depot supply routes between depots of the same owner and colony. */
public final class SupplyNetwork {
    /**
     * Slot count of every depot inventory; `load` also demands exactly this many saved slots per
     * depot.
     */
    public static final int SLOTS = 9;
    /**
     * Caps enforced both when creating depots and routes and when loading a saved network.
     */
    public static final int MAX_DEPOTS = 128;
    public static final int MAX_ROUTES = 256;

    /**
     * `tick`'s only path to stock: `insert` returns the uninserted remainder and `extract` returns
     * what was actually taken, as the built-in implementation does.
     */
    public interface InventoryAccess { int stock(UUID depot, ItemStack item); ItemStack insert(UUID depot, ItemStack stack); ItemStack extract(UUID depot, ItemStack item, int count); }
    public record DepotView(UUID id, UUID owner, int colony) {}
    /**
     * Throws `IllegalArgumentException` for an unknown id, via `depot`.
     */
    public DepotView depotView(UUID id) { Depot d = depot(id); return new DepotView(id,d.owner,d.colony); }
    public enum Reason { IDLE, TRAVELLING, TARGET_MET, SOURCE_RESERVE, SOURCE_UNAVAILABLE, DESTINATION_UNAVAILABLE, DESTINATION_FULL, RETURN_FULL, PAUSED, RETURNING, DISABLED, BUDGET_EXHAUSTED }
    /**
     * Cargo is copied in the compact constructor and again in the accessor, so neither the route's
     * stack nor the view's can be changed through a returned reference.
     */
    public record RouteView(UUID id, UUID source, UUID destination, ItemStack cargo, int remainingTicks, Reason reason, long delivered) { public RouteView { cargo = cargo.copy(); } public ItemStack cargo(){return cargo.copy();} }
    public record RouteSettings(ItemStack item, int target, int reserve, int batch, boolean paused, boolean disabled) { public RouteSettings { item = item.copy(); } public ItemStack item(){return item.copy();} }
    public RouteSettings settings(UUID id) { Route r = routeData(id); return new RouteSettings(r.item, r.target, r.reserve, r.batch, r.paused, r.disabled); }

    /**
     * The inventory is owned by the depot and reached only through `insert`, `extract`, `stock`
     * and `save`/`load`.
     */
    private static final class Depot { final UUID id, owner; final int colony; final ItemStackHandler inventory = new ItemStackHandler(SLOTS); Depot(UUID i,UUID o,int c){id=i;owner=o;colony=c;} }
    /**
     * `cargo` is the in-flight stack and `remaining` the ticks left on the current leg.
     * `returning` means the leg ends at the source. `allowance` is -1 for unbudgeted routes;
     * otherwise `dispatched` sums the items extracted against it.
     */
    private static final class Route {
        final UUID id, source, destination; final ItemStack item; final int target, reserve, batch, travel;
        ItemStack cargo = ItemStack.EMPTY; int remaining; long delivered; boolean paused, disabled, returning; Reason reason = Reason.IDLE;
        int allowance = -1, dispatched;
        /**
         * Keeps a count-one copy of the item as a template, so the caller's stack count is
         * irrelevant; `load` requires this count of one.
         */
        Route(UUID id,UUID s,UUID d,ItemStack item,int target,int reserve,int batch,int travel){this.id=id;source=s;destination=d;this.item=item.copyWithCount(1);this.target=target;this.reserve=reserve;this.batch=batch;this.travel=travel;}
    }
    /**
     * Insertion order makes `tick` visit routes, and `save` write them, in creation or load order,
     * which keeps each tick's reserve and incoming figures reproducible.
     */
    private final Map<UUID,Depot> depots = new LinkedHashMap<>();
    private final Map<UUID,Route> routes = new LinkedHashMap<>();
    private final Runnable dirty;

    /** Standalone use has no persistence callback. */
    public SupplyNetwork() { this(() -> {}); }
    /**
     * Package-private so a holder can pass its own mark-dirty callback; a null callback is
     * rejected.
     */
    SupplyNetwork(Runnable dirty) { this.dirty = Objects.requireNonNull(dirty); }

    /**
     * The colony must be positive, and the id is random, so callers must keep the returned value.
     */
    public UUID addDepot(UUID owner, int colony) {
        Objects.requireNonNull(owner); require(colony>0 && depots.size()<MAX_DEPOTS, "Depot limit/colony");
        UUID id=UUID.randomUUID(); depots.put(id,new Depot(id,owner,colony)); dirty.run(); return id;
    }

    public UUID addRoute(UUID actor, UUID source, UUID destination, ItemStack item, int target, int reserve, int batch, int travelTicks) {
        // Ownership of both depots is checked first (`SecurityException`), then the policy, then
        // the route cap. The route is unbudgeted, with `allowance` -1.
        Depot from=owned(actor,source), to=owned(actor,destination); validatePolicy(from,to,item,target,reserve,batch,travelTicks);
        require(routes.size()<MAX_ROUTES,"Route limit"); UUID id=UUID.randomUUID();
        routes.put(id,new Route(id,source,destination,item,target,reserve,batch,travelTicks)); dirty.run(); return id;
    }

    /** Creates or idempotently adopts a stable, policy-exact managed route with a finite lifetime allowance. */
    public UUID addBudgetedRoute(UUID id, UUID actor, UUID source, UUID destination, ItemStack item, int target, int reserve, int batch, int travelTicks, int allowance) {
        // The caller supplies the id, so repeating the same call is harmless.
        Objects.requireNonNull(id); Depot from=owned(actor,source), to=owned(actor,destination);
        validatePolicy(from,to,item,target,reserve,batch,travelTicks);
        require(allowance>0 && allowance<=1_000_000, "Invalid dispatch allowance");
        Route existing=routes.get(id);
        // Adopting an existing id requires every policy field, including the allowance, to match.
        // Pause, cancel and accounting state are ignored, and nothing is marked dirty. An
        // unbudgeted route under that id always conflicts, because the allowance must be positive.
        if (existing != null) {
            require(existing.source.equals(source) && existing.destination.equals(destination)
                && ItemStack.isSameItemSameComponents(existing.item,item) && existing.target==target && existing.reserve==reserve
                && existing.batch==batch && existing.travel==travelTicks && existing.allowance==allowance,
                "Managed route identity conflicts with existing policy");
            return id;
        }
        require(routes.size()<MAX_ROUTES,"Route limit");
        Route route=new Route(id,source,destination,item,target,reserve,batch,travelTicks); route.allowance=allowance;
        routes.put(id,route); dirty.run(); return id;
    }

    /** Remaining dispatch allowance; routes without a budget report Integer.MAX_VALUE. */
    public int allowanceRemaining(UUID id) { Route r=routeData(id); return r.allowance<0 ? Integer.MAX_VALUE : r.allowance-r.dispatched; }

    private static void validatePolicy(Depot from, Depot to, ItemStack item, int target, int reserve, int batch, int travelTicks) {
        // `from!=to` compares references; the map holds one `Depot` per id, so equal ids mean the
        // same object.
        require(from!=to && from.colony==to.colony && from.owner.equals(to.owner), "Different colony/owner or identical endpoints");
        require(!item.isEmpty() && target>0 && target<=4096 && reserve>=0 && reserve<=4096 && batch>0 && batch<=64 && travelTicks>0 && travelTicks<=72_000, "Invalid stock/travel policy");
    }

    /** Returns the uninserted remainder. */
    public ItemStack deposit(UUID actor, UUID depot, ItemStack stack) {
        // A count of 0 is allowed and simply returns an empty remainder. The callback runs only
        // when some items went in.
        Depot d=owned(actor,depot); require(stack.getCount()>=0 && stack.getCount()<=4096, "Invalid deposit count");
        ItemStack inserted=insert(d,stack); if(inserted.getCount()!=stack.getCount()) dirty.run(); return inserted;
    }

    public ItemStack withdraw(UUID actor, UUID depot, ItemStack item, int max) {
        // `max` is limited to one stack of the item, so the result fits a single stack.
        Depot d=owned(actor,depot); require(!item.isEmpty() && max>0 && max<=item.getMaxStackSize(), "Invalid withdrawal");
        ItemStack out=extract(d,item,max); if(!out.isEmpty()) dirty.run(); return out;
    }

    /**
     * Sums every slot whose item and components match, so split stacks are counted together.
     */
    public int stock(UUID depot, ItemStack item) { Depot d=depot(depot); int total=0; for(int i=0;i<SLOTS;i++){ItemStack s=d.inventory.getStackInSlot(i); if(ItemStack.isSameItemSameComponents(item,s)) total+=s.getCount();} return total; }

    /** Safe direct read models; mutable config/cargo stacks never escape as owned inventory references. */
    public Set<UUID> depotIds() { return Set.copyOf(depots.keySet()); }
    public Set<UUID> routeIds() { return Set.copyOf(routes.keySet()); }
    public RouteView route(UUID id) { Route r=routeData(id); return new RouteView(r.id,r.source,r.destination,r.cargo,r.remaining,r.reason,r.delivered); }

    public void pause(UUID actor, UUID id, boolean paused) {
        // Unpausing sets `IDLE` only until the next tick recomputes the reason.
        Route r=authorizedRoute(actor,id); r.paused=paused; r.reason=paused?Reason.PAUSED:Reason.IDLE; dirty.run();
    }
    /**
     * An outbound loaded route turns around with the distance already covered: with travel 100 and
     * 30 ticks left, it needs 70 ticks back. An already returning route keeps its count, and an
     * empty route just becomes disabled.
     */
    public void cancel(UUID actor, UUID id) { Route r=authorizedRoute(actor,id); if(!r.returning&&!r.cargo.isEmpty())r.remaining=r.travel-r.remaining; r.disabled=true; r.paused=false; r.returning=!r.cargo.isEmpty(); r.reason=r.returning?Reason.RETURNING:Reason.DISABLED; dirty.run(); }

    /** Actor-free tick against the depots' own inventories. */
    public void tick(int ticks, Set<UUID> available) { tick(ticks,available,new InventoryAccess(){
        public int stock(UUID depot, ItemStack item){return SupplyNetwork.this.stock(depot,item);}
        public ItemStack insert(UUID depot, ItemStack stack){return SupplyNetwork.insert(depot(depot),stack);}
        public ItemStack extract(UUID depot, ItemStack item, int count){return SupplyNetwork.extract(depot(depot),item,count);}
    });}

    /** Tick through an external inventory access; every route is permitted. */
    public void tick(int ticks, Set<UUID> available, InventoryAccess inventory) { tick(ticks, available, inventory, id -> true); }

    /** Routes rejected by the predicate are only marked as paused. */
    public void tick(int ticks, Set<UUID> available, InventoryAccess inventory, Predicate<UUID> permitted) {
        // The tick budget is 1 to 1200 ticks per call.
        require(ticks>0 && ticks<=20*60, "Invalid tick budget"); Objects.requireNonNull(available); Objects.requireNonNull(inventory);
        for(Route r:routes.values()) {
            if (!permitted.test(r.id)) { r.reason=Reason.PAUSED; continue; }
            if(r.paused){r.reason=Reason.PAUSED;continue;}
            if(!r.cargo.isEmpty()){
                // Clamped at zero, so a large budget lands exactly on arrival.
                r.remaining=Math.max(0,r.remaining-ticks);
                if(r.remaining>0){r.reason=r.returning?Reason.RETURNING:Reason.TRAVELLING;continue;}
                UUID target=r.returning?r.source:r.destination;
                // An unavailable endpoint leaves `remaining` at 0, so the insert is retried on the
                // next tick.
                if(!available.contains(target)){r.reason=r.returning?Reason.SOURCE_UNAVAILABLE:Reason.DESTINATION_UNAVAILABLE;continue;}
                int before=r.cargo.getCount(); r.cargo=inventory.insert(target,r.cargo);
                // Only outbound insertions count as delivered; `addExact` throws on overflow.
                if(!r.returning) r.delivered=Math.addExact(r.delivered,before-r.cargo.getCount());
                // Any remainder stays as cargo with no timer, so the next tick retries the insert
                // at once. An emptied return leg clears `returning`, which lets cancelled routes
                // settle as `DISABLED`.
                if(r.cargo.isEmpty()){r.returning=false;r.reason=r.disabled?Reason.DISABLED:Reason.IDLE;} else r.reason=r.returning?Reason.RETURN_FULL:Reason.DESTINATION_FULL;
                continue;
            }
            if(r.disabled){r.reason=Reason.DISABLED;continue;}
            // A budgeted route stops dispatching once `dispatched` reaches `allowance`.
            if(r.allowance>=0 && r.dispatched>=r.allowance){r.reason=Reason.BUDGET_EXHAUSTED;continue;}
            if(!available.contains(r.source)){r.reason=Reason.SOURCE_UNAVAILABLE;continue;}
            if(!available.contains(r.destination)){r.reason=Reason.DESTINATION_UNAVAILABLE;continue;}
            int incoming=0, reserve=r.reserve;
            // Count cargo already bound for the destination and honour the highest reserve of active routes sharing this source and item.
            for(Route other:routes.values()){
                if((other.returning?other.source:other.destination).equals(r.destination) && ItemStack.isSameItemSameComponents(other.item,r.item)) incoming+=other.cargo.getCount();
                if(other.source.equals(r.source)&&!other.disabled&&ItemStack.isSameItemSameComponents(other.item,r.item)) reserve=Math.max(reserve,other.reserve);
            }
            // Example: target 64, destination stock 40 and 10 incoming gives a `wanted` of 14.
            int wanted=r.target-inventory.stock(r.destination,r.item)-incoming;
            if(wanted<=0){r.reason=Reason.TARGET_MET;continue;}
            // Example: source stock 50 with an effective reserve of 20 gives a surplus of 30.
            int surplus=inventory.stock(r.source,r.item)-reserve;
            if(surplus<=0){r.reason=Reason.SOURCE_RESERVE;continue;}
            // With batch 16 the amount is min(16, 64, 14, 30) = 14. The allowance cap has no
            // effect on unbudgeted routes, since they report `Integer.MAX_VALUE`.
            int amount=Math.min(Math.min(r.batch,r.item.getMaxStackSize()),Math.min(wanted,surplus));
            amount=Math.min(amount,allowanceRemaining(r.id));
            // The extraction may return fewer items than asked, so the allowance is charged with
            // the actual count.
            r.cargo=inventory.extract(r.source,r.item,amount); if(r.allowance>=0) r.dispatched=Math.addExact(r.dispatched,r.cargo.getCount());
            r.remaining=r.cargo.isEmpty()?0:r.travel; r.reason=r.cargo.isEmpty()?Reason.SOURCE_RESERVE:Reason.TRAVELLING;
        }
        // Runs whenever any route exists, whether or not anything changed.
        if(!routes.isEmpty()) dirty.run();
    }

    private static ItemStack insert(Depot d, ItemStack input) {
        // Works on a copy so the caller's stack is left alone, fills slots in order and stops once
        // nothing remains.
        ItemStack rest=input.copy(); for(int i=0;i<SLOTS&&!rest.isEmpty();i++) rest=d.inventory.insertItem(i,rest,false); return rest.copy();
    }
    private static ItemStack extract(Depot d, ItemStack item, int count) {
        // Takes from matching slots in order until `count` is reached, then rebuilds the result
        // from the template with the total moved.
        int moved=0; for(int i=0;i<SLOTS&&moved<count;i++) if(ItemStack.isSameItemSameComponents(item,d.inventory.getStackInSlot(i))) moved+=d.inventory.extractItem(i,count-moved,false).getCount();
        return moved==0?ItemStack.EMPTY:item.copyWithCount(moved);
    }
    private Depot depot(UUID id){Depot d=depots.get(id);require(d!=null,"Unknown depot");return d;}
    /**
     * An unknown depot throws `IllegalArgumentException`; a depot the actor does not own throws
     * `SecurityException`.
     */
    private Depot owned(UUID actor,UUID id){Depot d=depot(id);if(!d.owner.equals(actor))throw new SecurityException("Depot owner mismatch");return d;}
    private Route routeData(UUID id){Route r=routes.get(id);require(r!=null,"Unknown route");return r;}
    /**
     * The actor must own both endpoints, not just the source.
     */
    private Route authorizedRoute(UUID actor,UUID id){Route r=routeData(id);owned(actor,r.source);owned(actor,r.destination);return r;}
    private static void require(boolean ok,String why){if(!ok)throw new IllegalArgumentException(why);}

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag=new CompoundTag(); tag.putInt("schema",1);
        // Empty slots are written as empty compounds, so each depot always has `SLOTS` entries.
        ListTag ds=new ListTag(); for(Depot d:depots.values()){CompoundTag t=new CompoundTag();t.putUUID("id",d.id);t.putUUID("owner",d.owner);t.putInt("colony",d.colony);ListTag slots=new ListTag();for(int i=0;i<SLOTS;i++)slots.add(stackTag(d.inventory.getStackInSlot(i),registries));t.put("slots",slots);ds.add(t);}tag.put("depots",ds);
        // `allowance` and `dispatched` are written only for budgeted routes; their absence reloads
        // a route as unbudgeted.
        ListTag rs=new ListTag(); for(Route r:routes.values()){CompoundTag t=new CompoundTag();t.putUUID("id",r.id);t.putUUID("source",r.source);t.putUUID("destination",r.destination);t.put("item",stackTag(r.item,registries));t.put("cargo",stackTag(r.cargo,registries));t.putInt("target",r.target);t.putInt("reserve",r.reserve);t.putInt("batch",r.batch);t.putInt("travel",r.travel);t.putInt("remaining",r.remaining);if(r.allowance>=0){t.putInt("allowance",r.allowance);t.putInt("dispatched",r.dispatched);}t.putLong("delivered",r.delivered);t.putBoolean("paused",r.paused);t.putBoolean("disabled",r.disabled);t.putBoolean("returning",r.returning);t.putString("reason",r.reason.name());rs.add(t);}tag.put("routes",rs); return tag;
    }
    /** Loads without a persistence callback. */
    public static SupplyNetwork load(CompoundTag tag, HolderLookup.Provider registries){return load(tag,registries,()->{});}
    static SupplyNetwork load(CompoundTag tag, HolderLookup.Provider registries, Runnable dirty) {
        // Depots are read before routes so that `validatePolicy` can resolve each route's
        // endpoints. Loading itself never runs the callback.
        require(tag.contains("schema",Tag.TAG_INT)&&tag.getInt("schema")==1,"Unsupported supply schema"); SupplyNetwork n=new SupplyNetwork(dirty);
        ListTag ds=list(tag,"depots"),rs=list(tag,"routes"); require(ds.size()<=MAX_DEPOTS&&rs.size()<=MAX_ROUTES,"Saved network limit");
        for(int i=0;i<ds.size();i++){CompoundTag t=ds.getCompound(i);UUID id=uuid(t,"id"),owner=uuid(t,"owner");int colony=integer(t,"colony");require(colony>0,"Invalid colony");Depot d=new Depot(id,owner,colony);ListTag s=list(t,"slots");require(s.size()==SLOTS,"Invalid slot count");for(int j=0;j<SLOTS;j++)d.inventory.setStackInSlot(j,readStack(s.getCompound(j),registries));require(n.depots.putIfAbsent(id,d)==null,"Duplicate depot");}
        // Budget fields require each other and must satisfy delivered ≤ dispatched and cargo ≤
        // dispatched − delivered. Cargo must match the item and fit in one batch. Empty cargo
        // means no timer and no return leg, and a return leg requires cancellation. An unknown
        // reason name throws from `valueOf`.
        for(int i=0;i<rs.size();i++){CompoundTag t=rs.getCompound(i);UUID id=uuid(t,"id"),s=uuid(t,"source"),d=uuid(t,"destination");require(t.contains("item",Tag.TAG_COMPOUND)&&t.contains("cargo",Tag.TAG_COMPOUND),"Missing stack fields");ItemStack item=readStack(t.getCompound("item"),registries);require(item.getCount()==1,"Invalid item template");int target=integer(t,"target"),reserve=integer(t,"reserve"),batch=integer(t,"batch"),travel=integer(t,"travel");validatePolicy(n.depot(s),n.depot(d),item,target,reserve,batch,travel);Route r=new Route(id,s,d,item,target,reserve,batch,travel);r.cargo=readStack(t.getCompound("cargo"),registries);r.remaining=integer(t,"remaining");r.paused=bool(t,"paused");r.disabled=bool(t,"disabled");r.returning=bool(t,"returning");require(t.contains("delivered",Tag.TAG_LONG)&&t.contains("reason",Tag.TAG_STRING),"Missing route accounting");r.delivered=t.getLong("delivered");r.reason=Reason.valueOf(t.getString("reason"));if(t.contains("allowance")||t.contains("dispatched")){r.allowance=integer(t,"allowance");r.dispatched=integer(t,"dispatched");require(r.allowance>0&&r.allowance<=1_000_000&&r.dispatched>=0&&r.dispatched<=r.allowance&&r.delivered<=r.dispatched&&r.cargo.getCount()<=r.dispatched-r.delivered,"Invalid budgeted route accounting");}require(r.delivered>=0&&r.delivered<=Long.MAX_VALUE-64&&r.remaining>=0&&r.remaining<=r.travel,"Invalid progress");require(r.cargo.isEmpty()||(r.cargo.getCount()<=r.batch&&ItemStack.isSameItemSameComponents(r.item,r.cargo)),"Invalid cargo");require(!r.cargo.isEmpty()||(r.remaining==0&&!r.returning),"Empty cargo with progress");require(!r.returning||r.disabled,"Return without cancellation");require(!r.disabled||r.cargo.isEmpty()||r.returning,"Cancelled cargo must return");require(n.routes.putIfAbsent(id,r)==null,"Duplicate route");}
        return n;
    }
    /**
     * Empty stacks become empty compounds, which `readStack` maps back to `EMPTY`.
     */
    private static CompoundTag stackTag(ItemStack stack,HolderLookup.Provider r){return stack.isEmpty()?new CompoundTag():(CompoundTag)stack.save(r);}
    /**
     * A non-empty tag must parse to a stack holding 1 up to its maximum stack size.
     */
    private static ItemStack readStack(CompoundTag t,HolderLookup.Provider r){if(t.isEmpty())return ItemStack.EMPTY;ItemStack stack=ItemStack.parse(r,t).orElseThrow(()->new IllegalArgumentException("Invalid stack"));require(!stack.isEmpty()&&stack.getCount()>0&&stack.getCount()<=stack.getMaxStackSize(),"Invalid stack count");return stack;}
    private static ListTag list(CompoundTag t,String key){require(t.contains(key,Tag.TAG_LIST),"Missing list: "+key);ListTag l=(ListTag)t.get(key);require(l.isEmpty()||l.getElementType()==Tag.TAG_COMPOUND,"Invalid list: "+key);return l;}
    private static UUID uuid(CompoundTag t,String key){require(t.hasUUID(key),"Invalid UUID: "+key);return t.getUUID(key);}
    private static int integer(CompoundTag t,String key){require(t.contains(key,Tag.TAG_INT),"Missing integer: "+key);return t.getInt(key);}
    /**
     * Only the byte values 0 and 1 are accepted.
     */
    private static boolean bool(CompoundTag t,String key){require(t.contains(key,Tag.TAG_BYTE)&&(t.getByte(key)==0||t.getByte(key)==1),"Invalid boolean: "+key);return t.getBoolean(key);}
}

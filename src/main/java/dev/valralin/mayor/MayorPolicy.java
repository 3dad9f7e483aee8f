/*
 * Pure decision helpers for the Mayor that keep no state of their own: stock arithmetic that
 * rejects negative inputs and clamps results at zero, and a chooser that classifies only the
 * single highest-priority candidate.
 */
package dev.valralin.mayor;

import dev.valralin.remote.RemoteModels;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class MayorPolicy {
    private MayorPolicy(){}
    /**
     * Declaration order is the ranking: choose treats OPERATING_SHORTAGE as most urgent and
     * UPGRADE as least.
     */
    public enum Priority{OPERATING_SHORTAGE,EXPLICIT_TARGET,CONSTRUCTION,UPGRADE}
    public enum Action{NONE,PROPOSE,EXECUTE,BLOCKED}
    public record Candidate(UUID operation,Priority priority,boolean approved,boolean withinScope,Map<RemoteModels.ItemKey,Integer> cost){
        /**
         * The cost map is copied into an immutable map, so later changes to the caller's map do
         * not affect the candidate. It may hold at most 128 items, each with a count from 1 to
         * 1,000,000; a null operation or priority throws NullPointerException.
         */
        public Candidate{Objects.requireNonNull(operation);Objects.requireNonNull(priority);cost=Map.copyOf(cost);if(cost.size()>128||cost.values().stream().anyMatch(count->count<=0||count>1_000_000))throw new IllegalArgumentException("Invalid Mayor cost");}
    }
    public record Decision(Action action,UUID operation,String reason){}
    public static int spendable(int actual,int reserve,int committed){
        quantities(actual,reserve,committed);
        // The subtraction is done in long so large inputs cannot overflow. Example: actual 10,
        // reserve 4 and committed 9 give -3, which is clamped to 0. Because the result never
        // exceeds actual, narrowing back to int is exact.
        return (int)Math.max(0L,(long)actual-reserve-committed);
    }
    public static int unmet(int required,int available,int committed){
        quantities(required,available,committed);
        // Example: required 20, available 5 and committed 3 leave 12 still unmet.
        return (int)Math.max(0L,(long)required-available-committed);
    }
    private static void quantities(int... values){for(int value:values)if(value<0)throw new IllegalArgumentException("Negative stock quantity");}
    public static Decision choose(RemoteModels.Mode mode,List<Candidate> candidates,Map<RemoteModels.ItemKey,Integer> spendable){
        Objects.requireNonNull(mode);
        if(candidates.size()>128||spendable.size()>128)throw new IllegalArgumentException("Mayor plan is too large");
        spendable.forEach((key,count)->{Objects.requireNonNull(key);quantities(count);});
        java.util.HashSet<UUID> ids=new java.util.HashSet<>();
        for(Candidate candidate:candidates)if(!ids.add(candidate.operation()))throw new IllegalArgumentException("Duplicate Mayor operation");
        // Ranks candidates by priority and breaks ties by UUID order, so the same input always
        // yields the same choice regardless of list order.
        var highest=candidates.stream().min(Comparator.comparing(Candidate::priority).thenComparing(Candidate::operation));
        if(highest.isEmpty())return new Decision(Action.NONE,null,"No work needed");
        Candidate selected=highest.orElseThrow();
        // The checks run in a fixed order: scope, then approval, then cost. Only the selected
        // candidate is ever judged, so a blocked top candidate is never replaced by a
        // lower-priority one.
        if(!selected.withinScope())return new Decision(Action.BLOCKED,selected.operation(),"Outside approved development limits");
        // Approval matters only in APPROVAL mode; in any other mode an unapproved candidate can
        // still reach EXECUTE.
        if(mode==RemoteModels.Mode.APPROVAL&&!selected.approved())return new Decision(Action.PROPOSE,selected.operation(),"Needs your approval");
        // An item missing from spendable counts as 0. Example: a cost of 5 planks against 4
        // spendable planks returns BLOCKED.
        if(selected.cost().entrySet().stream().anyMatch(entry->entry.getValue()>spendable.getOrDefault(entry.getKey(),0)))return new Decision(Action.BLOCKED,selected.operation(),"Needs supplies within the approved allowance and Home reserve");
        return new Decision(Action.EXECUTE,selected.operation(),"Ready");
    }
}

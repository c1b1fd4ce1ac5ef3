package it.f66.mms;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Ponte verso il servizio del plugin Backrooms, usato via riflessione
 * senza dipendenza diretta: se il servizio non c'è, ogni chiamata
 * restituisce il valore neutro.
 *
 * Il servizio può comparire dopo di noi o sparire: lo cerchiamo al
 * bisogno, al massimo un tentativo ogni 200 tick, e stacca() azzera
 * la ricerca.
 */
final class BackroomsPonte {

    /**
     * These are the int values expected from hidingState.
     */
    static final int NESSUNO = 0, NASCOSTO = 1, VISTO = 2;

    /** Il provider del servizio e i suoi metodi, trovati per riflessione. */
    private Object api;
    private Method stato;
    private Method butta;
    private Method visto;
    private Method avviso;
    /**
     * The start value lies far enough in the past that the very first call searches at once, even
     * at tick 0.
     */
    private int cercatoAl = -100_000;

    /** Dimentica il servizio: la prossima chiamata lo cercherà di nuovo. */
    void stacca() {
        api = null;
        cercatoAl = -100_000;
    }

    /** Cerca il servizio e i suoi metodi; true se disponibile. */
    private boolean trova() {
        if (api != null) return true;
        int ora = Bukkit.getCurrentTick();
        // For example, a failed search at tick 1000 allows the next attempt from tick 1200.
        if (ora - cercatoAl < 200) return false; // 200 tick tra un tentativo e l'altro
        cercatoAl = ora;
        for (Class<?> c : Bukkit.getServicesManager().getKnownServices()) {
            // The service is matched by class name because there is no compile-time dependency on
            // it.
            if (!c.getName().equals("com.f66.backrooms.api.BackroomsApi")) continue;
            RegisteredServiceProvider<?> r = Bukkit.getServicesManager().getRegistration(c);
            // If the service has no registration, the attempt fails and is retried after 200
            // ticks.
            if (r == null) return false;
            try {
                // i metodi si prendono dall'interfaccia del servizio
                stato = c.getMethod("hidingState", Player.class, Entity.class);
                butta = c.getMethod("ejectFromHiding", Player.class);
                visto = c.getMethod("lastSeen", Player.class);
                avviso = c.getMethod("notice", Player.class, Component[].class);
                // api is set last, so a failed method lookup never leaves api non-null. Its
                // absence keeps trova() retrying.
                api = r.getProvider();
                return true;
            } catch (NoSuchMethodException ex) {
                return false; // API incompatibile: si riproverà al prossimo tentativo
            }
        }
        return false;
    }

    /** Lo stato di nascondiglio del bersaglio rispetto all'entità (NESSUNO/NASCOSTO/VISTO). */
    int stato(Player bersaglio, Entity sfidante) {
        if (!trova()) return NESSUNO;
        try {
            // The result is unboxed from Integer. Any exception, including a non-int result, gives
            // NESSUNO.
            return (int) stato.invoke(api, bersaglio, sfidante);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return NESSUNO;
        }
    }

    /** Fa uscire il giocatore dal nascondiglio. */
    void butta(Player bersaglio) {
        if (!trova()) return;
        try {
            butta.invoke(api, bersaglio);
        } catch (ReflectiveOperationException | RuntimeException ignorato) {
        }
    }

    /** Dove il giocatore è stato visto l'ultima volta, o null. */
    Location ultimoVisto(Player bersaglio) {
        if (!trova()) return null;
        try {
            return (Location) visto.invoke(api, bersaglio);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /** Un avviso tramite il servizio, o in chat se non disponibile. */
    void avviso(Player p, Component riga) {
        if (trova()) {
            try {
                // The varargs parameter is passed as an explicit Component array.
                avviso.invoke(api, p, new Component[]{riga});
                return;
            } catch (ReflectiveOperationException | RuntimeException ignorato) {
            }
        }
        // This runs when the service is missing and also when the call failed.
        p.sendMessage(riga);
    }
}

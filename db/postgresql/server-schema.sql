-- The message store in the consolidated database (PostgreSQL). Load it once into the database
-- that welredex.qa.db.url names, e.g. psql -U postgres -d test -f db/postgresql/server-schema.sql

-- Message bodies, one row per message.
create table ml_qa_repository (
    msgid       varchar(128) not null primary key,
    seqno       bigint,
    originator  varchar(128),
    expires     timestamp,
    priority    integer,
    props       bytea,
    kind        integer,
    content     bytea,
    contentsize integer
);
create index ml_qa_repository_originator on ml_qa_repository (originator);

-- Delivery rows: every status a message took at an address (1 pending, 10 receiving,
-- 30 expired, 40 cancelled, 50 unreceivable, 60 received). The address carries a one-character
-- type prefix before client\queue. syncstatus: 0 new, 4 paused.
create table ml_qa_delivery (
    msgid         varchar(128) not null,
    address       varchar(255) not null,
    client        varchar(128),
    status        integer not null,
    statustime    timestamp not null default current_timestamp,
    verbiage      varchar(1024),
    syncstatus    integer not null default 0,
    receiverid    varchar(128),
    last_modified timestamp not null default current_timestamp
);
create index ml_qa_delivery_msgid on ml_qa_delivery (msgid, address, status);
create index ml_qa_delivery_address on ml_qa_delivery (address);
create index ml_qa_delivery_client on ml_qa_delivery (client, syncstatus, status);

-- Each message at each address with its latest status.
create view ml_qa_messages as
    select mr.seqno, md.msgid, md.address, md.client, mr.originator, md.status, md.statustime,
        md.verbiage, mr.expires, mr.priority, mr.props, mr.kind, mr.content, mr.contentsize,
        md.syncstatus, md.receiverid, md.last_modified
    from ml_qa_delivery md, ml_qa_repository mr
    where md.msgid = mr.msgid
        and md.status = (select max(d2.status) from ml_qa_delivery d2
            where d2.msgid = md.msgid and d2.address = md.address);

-- Client properties; the client '' holds the defaults of all clients.
create table ml_qa_global_props (
    client    varchar(128) not null,
    name      varchar(128) not null,
    modifiers integer not null default 0,
    value     text,
    primary key (client, name)
);

-- Message properties that the rules look up, as text.
create table ml_qa_repository_props (
    msgid varchar(128) not null,
    name  varchar(128) not null,
    value text,
    primary key (msgid, name)
);

-- The messages of a synchronization: uploaded (mluser null) or staged for a user's download.
create table ml_qa_repository_staging (
    seqno       bigint,
    msgid       varchar(128) not null,
    destination varchar(255),
    originator  varchar(128),
    status      varchar(16),
    statustime  timestamp,
    expires     timestamp,
    priority    integer,
    props       bytea,
    kind        integer,
    content     bytea,
    contentsize integer,
    mluser      varchar(128)
);
create index ml_qa_repository_staging_mluser on ml_qa_repository_staging (mluser);

create table ml_qa_status_staging (
    msgid      varchar(128) not null,
    status     varchar(16),
    statustime timestamp,
    mluser     varchar(128)
);
create index ml_qa_status_staging_mluser on ml_qa_status_staging (mluser);

-- Users to be told that messages wait for them; a new user_id marks a new notification.
create table ml_qa_notifications (
    name    varchar(128) not null primary key,
    user_id integer
);

-- The users that the synchronization server tracks.
create table ml_listening (
    ml_user   varchar(128) not null primary key,
    listening char(1),
    source    varchar(32)
);

-- Clients that messages are addressed to (used with supportsNewClientsTempTable).
create table ml_qa_clients (
    client varchar(255) not null
);

-- The status history of messages handled by connectors.
create table ml_qa_status_history (
    seqno       bigserial primary key,
    msgid       varchar(128),
    address     varchar(255),
    statustime  timestamp,
    statuscode  integer,
    msgresource varchar(255),
    msgkey      varchar(255),
    args        text,
    properties  bytea
);

create table destinationrepository (
    name  varchar(255) not null primary key,
    queue boolean not null default false,
    temp  boolean not null default false
);

create table clientidrepository (
    clientid varchar(128) not null primary key,
    state    varchar(16)
);

create table ml_qa_repository_content (
    msgid   varchar(128) not null,
    seqno   integer not null,
    content bytea,
    primary key (msgid, seqno)
);

-- A message property for the rules: the message's own, else the agent's client property of
-- that name, else the default ('' client) one.
create function ml_qa_get_message_property(agent varchar, msg varchar, prop varchar)
returns text language sql stable as $$
    select case
        when exists (select * from ml_qa_repository_props t where t.msgid = msg and t.name = prop)
            then (select t.value from ml_qa_repository_props t where t.msgid = msg and t.name = prop)
        when exists (select * from ml_qa_global_props t where t.client = agent and t.name = prop)
            then (select t.value from ml_qa_global_props t where t.client = agent and t.name = prop)
        else (select t.value from ml_qa_global_props t where t.client = '' and t.name = prop)
    end
$$;

-- An object property of an agent (a rule's obj.prop): its client property 'obj.prop'.
create function ml_qa_get_agent_object_property(agent varchar, obj varchar, prop varchar)
returns text language sql stable as $$
    select t.value from ml_qa_global_props t where t.client = agent and t.name = obj || '.' || prop
$$;

-- A network property of an agent (a rule's ias_Network.prop): its client property
-- 'ias_Network.prop'.
create function ml_qa_get_agent_network_property(agent varchar, prop varchar)
returns text language sql stable as $$
    select ml_qa_get_agent_object_property(agent, 'ias_Network', prop)
$$;

-- Turns the statuses that a user uploaded (ml_qa_status_staging rows without a user) into
-- delivery rows, then clears them. The user's rows left from its last download go first.
create procedure ml_qa_stage_status_from_client(curruser varchar, tablename varchar)
language plpgsql as $$
begin
    delete from ml_qa_status_staging where mluser = curruser;
    update ml_qa_status_staging set mluser = curruser where mluser is null;
    -- pending: again for the client; received, expired, unreceivable: the originator's report
    insert into ml_qa_delivery (msgid, address, client, status, statustime, syncstatus)
        select ss.msgid, mm.address,
               case ss.status when 'pending' then mm.client else mm.originator end,
               case ss.status when 'pending' then 1 when 'received' then 60
                              when 'expired' then 30 else 50 end,
               ss.statustime, 0
        from ml_qa_status_staging ss, ml_qa_messages mm
        where ss.msgid = mm.msgid and ss.mluser = curruser
          and ss.status in ('pending', 'received', 'expired', 'unreceivable');
    delete from ml_qa_status_staging where mluser = curruser;
end
$$;

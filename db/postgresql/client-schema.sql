-- A client's own message store (PostgreSQL), in schema ml_qa_user_group. Load it into the
-- client's database, e.g. psql -U postgres -d test -f db/postgresql/client-schema.sql

create schema ml_qa_user_group;

-- Message bodies; seqno numbers the messages in the order they were stored.
create table ml_qa_user_group.ml_qa_repository_client (
    msgid       varchar(128) not null primary key,
    seqno       bigserial,
    originator  varchar(128),
    expires     timestamp,
    priority    integer,
    props       bytea,
    kind        integer,
    content     bytea,
    contentsize integer
);

-- Delivery rows: every status a message took at an address; a state change records the
-- originator as its client.
create table ml_qa_user_group.ml_qa_delivery_client (
    msgid      varchar(128) not null,
    address    varchar(255) not null,
    client     varchar(128),
    status     integer not null,
    statustime timestamp not null default current_timestamp,
    verbiage   varchar(1024),
    syncstatus integer not null default 0,
    receiverid varchar(128),
    target     varchar(255)
);
create index ml_qa_delivery_client_msgid on ml_qa_user_group.ml_qa_delivery_client (msgid, address, status);

-- Each message at each address with its latest status.
create view ml_qa_user_group.ml_qa_messages_client as
    select mr.seqno, md.msgid, md.address, mr.originator, md.status, md.statustime, md.verbiage,
        mr.expires, mr.priority, mr.props, mr.kind, mr.content, mr.contentsize, md.syncstatus,
        md.receiverid, md.target
    from ml_qa_user_group.ml_qa_delivery_client md, ml_qa_user_group.ml_qa_repository_client mr
    where md.msgid = mr.msgid
        and md.status = (select max(d2.status) from ml_qa_user_group.ml_qa_delivery_client d2
            where d2.msgid = md.msgid and d2.address = md.address);

-- The client's own properties.
create table ml_qa_user_group.ml_qa_global_props_client (
    name      varchar(128) not null primary key,
    modifiers integer not null default 0,
    value     text
);

create table ml_qa_user_group.ml_qa_repository_props_client (
    msgid varchar(128) not null,
    name  varchar(128) not null,
    value text,
    primary key (msgid, name)
);

-- The client's synchronization state: sync_status 1 asks the client's synchronization agent to
-- send and receive.
create table ml_qa_user_group.ml_qaagent_sync_status (
    ml_user     varchar(128) not null primary key,
    sync_status integer not null default 0,
    status_time timestamp not null default current_timestamp
);

create procedure ml_qa_user_group.ml_qa_update_sync_status(new_status integer)
language sql as $$
    update ml_qa_user_group.ml_qaagent_sync_status
        set sync_status = new_status, status_time = current_timestamp
$$;

<?xml version="1.0" encoding="UTF-8"?>
<?name Anmälda lag per klass?>
<?description De anmälda lagen ordnade efter klass?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Lag per klass</xsl:variable>

	<xsl:key name="category" match="Club/Teams/Team" use="Category/@name"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team[generate-id() = generate-id(key('category', Category/@name)[1])]">
			<xsl:sort select="Category/@name"/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="Category/@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('category', Category/@name)"/>
				<xsl:with-param name="sort" select="'name'"/>
				<xsl:with-param name="cols" select="'name ^Club/name persons Admin/name Admin/phone'"/>
				<xsl:with-param name="widths" select="'3 3 1 3 2'"/>
				<xsl:with-param name="heads">Lag|Klubb|Personer|Ledare|Telefon</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
